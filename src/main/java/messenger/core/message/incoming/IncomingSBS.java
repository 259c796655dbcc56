package messenger.core.message.incoming;

import messenger.core.session.MsnSession;

/**
 * The <code>IncomingSBS</code> class represents incoming SBS message.<br>
 */
public class IncomingSBS extends MsnIncomingMessage {

	/**
	 * The message is ignored.
	 */
	@Override
	public void messageReceived(MsnSession session) {
	}

}
