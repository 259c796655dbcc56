package messenger.core.message.incoming;

import messenger.core.session.MsnSession;

/**
 * This message is received when a user was added to the user list.
 * 
 */
public class IncomingADL extends MsnIncomingMessage {

	@Override
	protected boolean isSupportChunkData() {
		// This message is handled by its header alone, so no chunk data is read.
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void messageReceived(MsnSession session) {
	}
}
