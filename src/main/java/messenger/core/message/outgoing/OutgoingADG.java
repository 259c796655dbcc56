/*
 * Builds an ADG command whose only parameter is a group name, HTML-encoded when set and decoded
 * when read back.
 */
package messenger.core.message.outgoing;

import messenger.core.util.StringUtils;

public class OutgoingADG extends MsnOutgoingMessage {
	public OutgoingADG() {
		setCommand("ADG");
	}

	public void setGroupName(String groupName) {
		setParam(0, StringUtils.htmlEncode(groupName));
	}

	public String getGroupName() {
		return StringUtils.htmlDecode(getParam(0));
	}
}
