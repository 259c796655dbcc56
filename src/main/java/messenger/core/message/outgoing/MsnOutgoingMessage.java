/*
 * Base for commands sent to the server, with messageSent and receivedResponse as hooks that do
 * nothing unless a subclass overrides them.
 */
package messenger.core.message.outgoing;

import messenger.core.message.MsnMessage;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.session.MsnSession;

public abstract class MsnOutgoingMessage extends MsnMessage {
	public void messageSent(MsnSession session) {
	}

	public void receivedResponse(MsnSession session, MsnIncomingMessage response) {
	}
}
