/*
 * Builds an OUT command, sent without a transaction id; its messageSent only defers to the base
 * hook.
 */
package messenger.core.message.outgoing;

import messenger.core.session.MsnSession;

public class OutgoingOUT extends MsnOutgoingMessage {
	public OutgoingOUT() {
		setCommand("OUT");
	}

	@Override
	public boolean isSupportTransactionId() {
		return false;
	}

	@Override
	public void messageSent(MsnSession session) {
		super.messageSent(session);
	}
}
