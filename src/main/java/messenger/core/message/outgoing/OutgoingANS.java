/*
 * Builds an ANS command from three parameters: the auth string joined to a braced GUID by a
 * semicolon, a ticket, and the session id in decimal.
 */
package messenger.core.message.outgoing;

import messenger.core.util.GUID;

public class OutgoingANS extends MsnOutgoingMessage {

	public OutgoingANS() {
		setCommand("ANS");
	}

	public void setAuthStr(String authStr, GUID guid) {
		setParam(0, authStr.toString() + ";{" + guid.toString() + "}");
	}

	public void setTicket(String ticket) {
		setParam(1, ticket);
	}

	public void setSessionId(int sessionId) {
		setParam(2, String.valueOf(sessionId));
	}
}
