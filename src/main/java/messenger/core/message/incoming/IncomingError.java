/*
 * Turns a numeric server error into an exception when it must stop the sign-in, and otherwise does
 * nothing. The code from the constructor and the messenger's state when the error arrives decide
 * which.
 */
package messenger.core.message.incoming;

import messenger.core.exception.LoginException;
import messenger.core.exception.MsnProtocolException;
import messenger.core.impl.MsnMessenger;
import messenger.core.session.MsnSession;

/**
 * A numeric error answering the request with the same trId: "911 4", or "241 5 30" with a
 * 30-byte payload.
 */
public class IncomingError extends MsnIncomingMessage {

	/**
	 * The numeric code at the start of the line, e.g. 911 or 241.
	 */
	private final int errorCode;

	public IncomingError(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * While the line is read the params still hold every token after the code, so a third token
	 * means a payload length.
	 */
	@Override
	protected boolean isSupportChunkData() {
		return getParamCount() > 1;
	}

	/**
	 * 911 (authentication failed) ends the sign-in; any other error does too while signing in.
	 * Later errors are left to the request they answer.
	 */
	@Override
	public void messageReceived(MsnSession session) {
		if (errorCode == 911) {
			throw new LoginException("authentication failed (911)");
		}
		// Once sign-in is over no exception is thrown here, so the error is only seen by whatever
		// waits on that trId.
		if (session.getMessenger().isInState(MsnMessenger.MessengerStatus.SIGNING_IN)) {
			throw new MsnProtocolException("server error " + errorCode);
		}
	}
}
