/*
 * Drives the two later sign-in steps, chosen by the first parameter. On "SSO S" it fetches tickets
 * through SSO and sends the ticket, the computed response and the machine GUID. On "OK" it records
 * whether the account is verified and reports that the login is complete. Other forms are ignored.
 */
package messenger.core.message.incoming;

import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingUSRAuthNS;
import messenger.core.session.MsnSession;
import messenger.core.session.SSO;

/**
 * "USR trId SSO S &lt;policy&gt; &lt;nonce&gt;": the tickets are fetched from the token service
 * and "USR trId SSO S &lt;ticket&gt; &lt;response&gt; {machine guid}" is sent.
 * "USR trId OK &lt;user&gt; &lt;verified&gt; ...": the server accepted the sign-in.
 */
public class IncomingUSR extends MsnIncomingMessage {

	@Override
	public void messageReceived(MsnSession session) {
		MsnMessenger messenger = session.getMessenger();
		if ("OK".equals(getParam(0))) {
			// Only the exact token "1" counts as verified; any other value gives false.
			messenger.getOwner().setVerified("1".equals(getParam(2)));
			messenger.getEventDispatcher().fireLoginCompleted();
		} else if ("SSO".equals(getParam(0)) && "S".equals(getParam(1))) {
			// Throws IncorrectPasswordException or LoginException; MsnSession reports it.
			SSO sso = session.createSSO(messenger.getUserId(), messenger.getUserPassword(), getParam(2), getParam(3));
			sso.authenticate();
			OutgoingUSRAuthNS usr = new OutgoingUSRAuthNS();
			usr.setTicket(sso.getTicket() + " " + sso.getResponse(), messenger.getMachineGUID());
			session.sendAsynchronousMessage(usr);
		}
	}
}
