/*
 * Base for commands whose chunk data is three header blocks and a body. Subclasses fill the
 * routing, reliability and content headers and contentData after the constructor, and
 * generateChunkData joins them when the message is written.
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.members.Member;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.StringHolder;
import messenger.core.util.StringUtils;

public abstract class OutgoingMultiMime extends MsnOutgoingMessage {
	protected final StringHolder routingHeader = new StringHolder();
	protected final StringHolder reliabilityHeader = new StringHolder();
	protected final StringHolder contentHeader = new StringHolder();
	protected final StringBuilder contentData = new StringBuilder();

	public OutgoingMultiMime(MsnMessenger messenger, MsnUser destination) {
		routingHeader.setProperty("Routing", "1.0");
		Member.MemberType memberType = destination.getMemberType();
		// The To header depends on member type: phone ids get a tel: prefix, Facebook ids get a
		// ;via=14:fb suffix, and all others are code:id.
		if (memberType != Member.MemberType.PhoneMember) {
			if (memberType != Member.MemberType.FaceBookMember) {
				routingHeader.setProperty("To", destination.getMemberType().getCode() + ":" + destination.getId());
			} else {
				routingHeader.setProperty("To", destination.getMemberType().getCode() + ":" + destination.getId() + ";via=14:fb");
			}
		} else {
			routingHeader.setProperty("To", destination.getMemberType().getCode() + ":tel:" + destination.getId());
		}

		// From names the owner, with this machine's GUID as the endpoint id.
		routingHeader.setProperty("From", messenger.getOwner().getMemberType().getCode() + ":" + messenger.getOwner().getId() + ";epid={" + messenger.getMachineGUID() + "}");
		reliabilityHeader.setProperty("Reliability", "1.0");
	}

	protected boolean isSupportChunkData() {
		return true;
	}

	protected byte[] generateChunkData() {
		StringBuilder data = new StringBuilder();
		data.append(routingHeader.toString());
		data.append("\r\n");
		data.append(reliabilityHeader.toString());
		data.append("\r\n");
		byte[] content = StringUtils.getBytes(contentData.toString());
		// Content-Length is the byte count of the encoded body, recomputed here so it matches even
		// if contentData changed after construction or a subclass set a different value.
		contentHeader.setProperty("Content-Length", String.valueOf(content.length));
		data.append(contentHeader.toString());
		data.append("\r\n");
		data.append(contentData);
		return StringUtils.getBytes(data.toString());
	}
}
