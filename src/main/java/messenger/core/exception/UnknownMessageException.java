/*
 * Builds its message from the command's toString(), with the prefix "unknown message: ".
 */
package messenger.core.exception;

import messenger.core.message.incoming.MsnIncomingMessage;

/**
 * The server sent a command the client has no handler for.
 */
public class UnknownMessageException extends MsnProtocolException {

	private static final long serialVersionUID = 1L;

	public UnknownMessageException(MsnIncomingMessage message) {
		super("unknown message: " + message);
	}
}
