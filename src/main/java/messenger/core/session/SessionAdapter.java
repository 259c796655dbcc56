/*
 * Implements every SessionListener callback with an empty body, so subclasses override only the
 * events they need.
 */
package messenger.core.session;

import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.message.outgoing.MsnOutgoingMessage;

public class SessionAdapter implements SessionListener{

	/**
	 * No-op; received messages are ignored unless a subclass overrides this.
	 */
	@Override
	public void onMessageReceived(SocketConnection connction, MsnIncomingMessage message)
			throws Exception {
	}

	@Override
	public void onMessageSent(SocketConnection connection, MsnOutgoingMessage message)
			throws Exception {
	}

	@Override
	public void onConnectionException(SocketConnection connection, Throwable cause)
			throws Exception {
	}

	@Override
	public void onConnectionClosed(SocketConnection connection, MsnSession.DisconnectReason reason)
			throws Exception {		
	}

	@Override
	public void onConnectionError(SocketConnection connection, Throwable cause)
			throws Exception {		
	}

	@Override
	public void onConnectionEstablished(SocketConnection connection)
			throws Exception {
	}

}
