/*
 * Logs the session out when the server sends OUT. The first parameter picks the disconnect reason:
 * OTH and SSD have their own reasons, and any other value gives UNKNOWN.
 */
package messenger.core.message.incoming;

import messenger.core.session.MsnSession;

/**
 * "OUT OTH" (signed in elsewhere), "OUT SSD" (server shutdown) or a bare "OUT": the server ends
 * the session.
 */
public class IncomingOUT extends MsnIncomingMessage {

	/**
	 * OUT carries no trId, so its first token is the reason itself and not a transaction number.
	 */
	@Override
	public boolean isSupportTransactionId() {
		return false;
	}

	@Override
	public void messageReceived(MsnSession session) {
		String reason = getParam(0);
		if ("OTH".equals(reason)) {
			session.logout(MsnSession.DisconnectReason.REQUEST_FROM_OTHER_PLACE);
		} else if ("SSD".equals(reason)) {
			session.logout(MsnSession.DisconnectReason.SERVER_SHUTDOWN);
		} else {
			session.logout(MsnSession.DisconnectReason.UNKNOWN);
		}
	}
}
