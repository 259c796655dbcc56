/*
 * Builds a DEL command with a transaction id, sent to a multiparty. Its content header points at
 * the roster entry of one user, written as member type code and id; it carries no body, so the
 * generated Content-Length is 0.
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.circle.MsnMultiParty;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.session.MsnSession;

public class OutgoingDELMultiParty extends OutgoingMultiMime {

	@Override
	public boolean isSupportTransactionId() {
		return true;
	}

	public OutgoingDELMultiParty(MsnMessenger messenger, MsnMultiParty multiparty, MsnUser user) {
		super(messenger, multiparty);

		setCommand("DEL");

		routingHeader.setProperty("Stream", "0");
		contentHeader.setProperty("Publication", "1.0");
		contentHeader.setProperty("Uri", "/circle/roster(IM)/user(" + user.getMemberType().getCode() + ":" + user.getId() + ")");
		contentHeader.setProperty("Content-Type", "application/multiparty+xml");
	}

	/**
	 * The response is ignored.
	 */
	@Override
	public void receivedResponse(MsnSession session, MsnIncomingMessage response) {
	}
}
