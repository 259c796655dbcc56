/*
 * Builds a PNG command, sent without a transaction id; its response handling only defers to the
 * base hook.
 */
package messenger.core.message.outgoing;

import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.session.MsnSession;

public class OutgoingPNG extends MsnOutgoingMessage {

	public OutgoingPNG() {
		setCommand("PNG");
	}

	@Override
	public boolean isSupportTransactionId() {
		return false;
	}

	@Override
	public void receivedResponse(MsnSession session, MsnIncomingMessage response) {
		super.receivedResponse(session, response);
	}
}
