/*
 * Base for messages read from the server. It can hold the outgoing message it answers, which
 * handlers such as IncomingVER read back, and it offers messageReceived as a hook that does
 * nothing.
 */
package messenger.core.message.incoming;

import messenger.core.message.MsnMessage;
import messenger.core.message.outgoing.MsnOutgoingMessage;
import messenger.core.session.MsnSession;

public abstract class MsnIncomingMessage extends MsnMessage {
	private MsnOutgoingMessage outgoingMessage;

	public MsnOutgoingMessage getOutgoingMessage() {
		return outgoingMessage;
	}

	public void setOutgoingMessage(MsnOutgoingMessage outgoingMessage) {
		this.outgoingMessage = outgoingMessage;
	}

	public void messageReceived(MsnSession session) {
	}
}
