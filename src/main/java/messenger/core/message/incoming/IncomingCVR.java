/*
 * Handles the server's reply to the client version: it reports that sign-in has begun, then sends
 * the first USR step with the messenger's user id without waiting for its answer.
 */
package messenger.core.message.incoming;

import messenger.core.message.outgoing.OutgoingUSRInitNS;
import messenger.core.session.MsnSession;

/**
 * The answer to CVR. Authentication starts: "USR trId SSO I &lt;user&gt;" is sent.
 */
public class IncomingCVR extends MsnIncomingMessage {

	@Override
	public void messageReceived(MsnSession session) {
		session.getMessenger().getEventDispatcher().fireLoginStarted();
		OutgoingUSRInitNS usr = new OutgoingUSRInitNS();
		usr.setUserId(session.getMessenger().getUserId());
		session.sendAsynchronousMessage(usr);
	}
}
