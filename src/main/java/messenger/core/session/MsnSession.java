/*
 * Drives one connection to the messenger server. It owns the socket connection, numbers outgoing
 * commands with transaction ids, and keeps chains of sent and received messages. The listener
 * registered at construction records each sent message. For each received message it records it,
 * links it to the sent message with the same transaction id, then runs the incoming handler
 * followed by the sent message's response handler. Exceptions from these handlers are passed to
 * the messenger's event dispatcher, and start must be called to begin the connection.
 */
package messenger.core.session;

import java.net.Proxy;

import messenger.core.impl.MsnMessageChainImpl;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.MsnMessageChain;
import messenger.core.message.MsnMessageIterator;
import messenger.core.message.incoming.IncomingQNG;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.message.outgoing.MsnOutgoingMessage;
import messenger.core.util.CoreConstants;

/**
 * Single MSN session for work with Server.  
 *
 */
public final class MsnSession {

	private static final String TAG = MsnSession.class.getSimpleName();

	public enum DisconnectReason {
		REDIRECT,
		REQUEST_FROM_OTHER_PLACE,
		REQUEST_FROM_DEVICE, 
		SERVER_SHUTDOWN,
		CONNECTION_CLOSED, UNKNOWN
	}

	/**
	 * Supplies the ids stamped by both send methods; replies are matched against them.
	 */
	private final TransactionId trId = new TransactionId();

	private final MsnMessenger messenger;

	private final SocketConnection connection;

	/**
	 * Null until createSSO is called; each call replaces it.
	 */
	private SSO sso = null;

	private final MsnMessageChainImpl outgoingChain = 
			new MsnMessageChainImpl(CoreConstants.MESSAGE_OUTGOING_CHAIN_LENGTH);
	
	private final MsnMessageChainImpl incomingChain = 
			new MsnMessageChainImpl(CoreConstants.MESSAGE_INCOMING_CHAIN_LENGTH);

	public MsnSession(MsnMessenger messenger, String ip, int port, Proxy proxy) {

		this.messenger = messenger;

		connection = new SocketConnection(this, ip, port, proxy);

		// Registers the internal listener so both chains are filled from the first message.
		initSession();
	}

	private void initSession(){
		connection.addSessionListener(new SessionAdapter(){			
			public void onMessageReceived(SocketConnection connection,
					MsnIncomingMessage msgIncoming) {
				incomingChain.addMsnMessage(msgIncoming);

				// link the response to the request it answers, searching newest first
				if(msgIncoming.getTransactionId() > 0 || msgIncoming instanceof IncomingQNG){
					MsnOutgoingMessage messageOutgoing;
					long trIdIncoming = msgIncoming.getTransactionId();
					MsnMessageIterator it = outgoingChain.iterator();			

					// Walks from the newest sent message, so if an id repeats, the most recent
					// send is linked.
					while(it.hasPrevious()){
						messageOutgoing = (MsnOutgoingMessage)it.previous();
						if(messageOutgoing.getTransactionId() == trIdIncoming){
							msgIncoming.setOutgoingMessage(messageOutgoing);
							break;
						}
					}
				}

				// The two handlers are guarded separately, so a failing messageReceived still lets
				// receivedResponse run.
				try {
					msgIncoming.messageReceived(MsnSession.this);	
				} catch (Exception e) {
					exceptionCaught(connection, e);
				}

				if(msgIncoming.getOutgoingMessage() != null){
					try {
						msgIncoming.getOutgoingMessage()
						.receivedResponse(MsnSession.this, msgIncoming);
					} catch (Exception e) {
						exceptionCaught(connection, e);
					}
				}
			}

			public void onMessageSent(SocketConnection connection,
					MsnOutgoingMessage messageOutgoing) {
				// Stored before messageSent runs, so a reply can find the message even if that
				// handler throws.
				outgoingChain.addMsnMessage(messageOutgoing);
				try {
					messageOutgoing.messageSent(MsnSession.this);
				} catch (Exception e) {
					exceptionCaught(connection, e);
				}
			}

			private void exceptionCaught(SocketConnection connection,
					Throwable e) {
				messenger.getEventDispatcher().fireExceptionCaught(e);
			}
		});
	}



	public void start() {
		connection.start();		
	}

	public MsnMessenger getMessenger(){
		return messenger;
	}

	public String getLocalAddress(){
		// Returns null, or -1 for the port, while no socket exists.
		return connection.getSocket() != null ?
				connection.getSocket().getLocalAddress().getHostAddress() : null;
	}

	public int getLocalPort(){
		return connection.getSocket() != null ?
				connection.getSocket().getLocalPort() : -1;
	}

	public boolean isAvailable(){
		return connection.isAvailable();
	}

	public void logout(DisconnectReason reason){
		connection.logout(reason);
	}

	public void closeUnexpected(){
		// Marks the address book uninitialised before dropping the connection.
		messenger.getAddressBook().setInit(false);
		connection.closeUnexpected();
	}

	public void sendAsynchronousMessage(MsnOutgoingMessage message) {
		if(message == null)
			return;
		// Only messages that support transaction ids consume a number; others are written
		// unnumbered.
		if(message.isSupportTransactionId())
			message.setTransactionId(trId.nextTransactionId());
		connection.write(message);
	}

	public boolean sendSynchronousMessage(MsnOutgoingMessage message) {
		if(message != null){
			if(message.isSupportTransactionId())
				message.setTransactionId(trId.nextTransactionId());
			// Reports blockWrite's result; a null message returns false without writing.
			return connection.blockWrite(message);
		}
		return false;
	}

	public void addSessionListener(SessionListener listener){
		connection.addSessionListener(listener);
	}

	public void removeSessionListener(SessionListener listener){
		connection.removeSessionListener(listener);
	}

	public SSO getSSO() {
		return sso;
	}

	public SSO createSSO(String user, String password, String policy, String nonce) {
		sso = new SSO(getMessenger(), user, password, policy, nonce);
		return sso;
	}

	public MsnMessageChain getOutgoingMessageChain() {
		return outgoingChain;
	}
	
	public MsnMessageChain getIncomingMessageChain() {
		return incomingChain;
	}
	
}
