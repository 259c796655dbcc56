/*
 * Handles the server's reply to a protocol version request. It stores the versions the server
 * accepts, makes the first one active, and moves the login on by sending a CVR with the user id
 * and the transfer hop count.
 */
package messenger.core.message.incoming;

import java.util.ArrayList;
import java.util.List;

import messenger.core.MsnProtocol;
import messenger.core.exception.UnsupportedProtocolException;
import messenger.core.message.outgoing.OutgoingCVR;
import messenger.core.message.outgoing.OutgoingVER;
import messenger.core.session.MsnSession;

public class IncomingVER extends MsnIncomingMessage {

	public MsnProtocol[] getSupportedProtocol() {
		List<MsnProtocol> protocols = new ArrayList<MsnProtocol>();
		// Parameters that parseStr cannot map return null and are skipped, so the array holds only
		// recognized protocols, in server order.
		for (int i = 0; i < getParamCount(); i++) {
			MsnProtocol protocol = MsnProtocol.parseStr(getParam(i));
			if (protocol != null) {
				protocols.add(protocol);
			}
		}

		return protocols.toArray(new MsnProtocol[protocols.size()]);
	}

	public void messageReceived(MsnSession session) {
		MsnProtocol[] supportedProtocol = getSupportedProtocol();
		// An empty list means no version matched; the error reports the versions the paired
		// OutgoingVER offered, so this reply must be linked to one.
		if (supportedProtocol.length <= 0) {
			throw new UnsupportedProtocolException(((OutgoingVER) getOutgoingMessage()).getSupportedProtocol());
		}

		session.getMessenger().setSupportedProtocol(supportedProtocol);
		session.getMessenger().setActualMsnProtocol(supportedProtocol[0]);
		OutgoingCVR cvr = new OutgoingCVR();
		cvr.setUserId(session.getMessenger().getUserId());
		cvr.setXfrHopCount(session.getMessenger().getXfrCount());
		session.sendAsynchronousMessage(cvr);
	}
}
