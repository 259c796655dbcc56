package messenger.core.session;

import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.message.outgoing.MsnOutgoingMessage;

/**
 * Callbacks raised by a SocketConnection. Every method may throw Exception, so callers have to
 * handle failures.
 */
public interface SessionListener {

	
	/**
	 * MsnSession uses this to match responses to sent requests.
	 */
	void onMessageReceived(SocketConnection connection, MsnIncomingMessage message)
			throws Exception;

	
	/**
	 * MsnSession records sent messages here so later responses can be matched to them.
	 */
	void onMessageSent(SocketConnection connection, MsnOutgoingMessage message)
			throws Exception;

	/**
	 * called when unexpected exception was fired
	 * 
	 * @param cause
	 * @throws Exception
	 */
	void onConnectionException(SocketConnection connection, Throwable cause)
			throws Exception;

	/**
	 * called when connection closed
	 * 
	 * @param reason
	 * @throws Exception
	 */
	void onConnectionClosed(SocketConnection connection, MsnSession.DisconnectReason reason)
			throws Exception;
	
	/**
	 * called when connection error was fired
	 * 
	 * @param cause
	 * @throws Exception
	 */
	void onConnectionError(SocketConnection connection, Throwable cause)
			throws Exception;
	
	/**
	 * called when connection established
	 * @throws Exception
	 */
	void onConnectionEstablished(SocketConnection connection)
			throws Exception;
	
}
