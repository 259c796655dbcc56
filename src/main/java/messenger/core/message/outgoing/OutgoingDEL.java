/*
 * Builds a DEL command on the multi-MIME base, addressed to a user. Its XML body names one IM
 * endpoint by its braced, lower-cased GUID, with publication headers for the /user resource.
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.MultiMimeMessage;
import messenger.core.util.GUID;

public class OutgoingDEL extends MultiMimeMessage {

	public OutgoingDEL(MsnMessenger messenger, MsnUser user, GUID destination) {
		super(messenger, user);

		setCommand("DEL");

		reliabilityHeader.setProperty("Stream", "0");

		contentData.append("<user>");
		contentData.append("<sep n=\"IM\" epid=\"{" + destination.toString().toLowerCase() + "}\"/>");
		contentData.append("</user>");

		contentHeader.setProperty("Publication", "1.0");
		contentHeader.setProperty("Uri", "/user");
		contentHeader.setProperty("Content-Type", "application/user+xml");
		// Content-Length counts the characters of the body as built here.
		contentHeader.setProperty("Content-Length", String.valueOf(contentData.length()));
	}
}
