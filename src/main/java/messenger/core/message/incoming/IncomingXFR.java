/*
 * Follows a redirect: it counts the hop, closes this session and signs in again at the host and
 * port named in the second parameter.
 */
package messenger.core.message.incoming;

import messenger.core.impl.MsnMessenger;
import messenger.core.session.MsnSession;

/**
 * "XFR trId NS &lt;host:port&gt; ...": the sign-in moves to that notification server.
 */
public class IncomingXFR extends MsnIncomingMessage {

	@Override
	public void messageReceived(MsnSession session) {
		// Param 0 is the server type (NS), so the address is param 1, split at the colon; the port
		// must parse as a decimal int.
		String[] address = getParam(1).split(":");
		MsnMessenger messenger = session.getMessenger();
		messenger.increaseXfrCount();
		// login only opens a new session once this one is closed.
		session.logout(MsnSession.DisconnectReason.REDIRECT);
		messenger.login(address[0], Integer.parseInt(address[1]));
	}
}
