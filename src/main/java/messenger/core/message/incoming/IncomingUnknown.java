/*
 * Stands for a command that no other class handles; receiving it always throws
 * UnknownMessageException carrying the message itself.
 */
package messenger.core.message.incoming;

import messenger.core.exception.UnknownMessageException;
import messenger.core.session.MsnSession;

public class IncomingUnknown extends MsnIncomingMessage {

	@Override
	public void messageReceived(MsnSession session) {
		throw new UnknownMessageException(this);
	}
}
