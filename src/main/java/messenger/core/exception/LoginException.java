/*
 * Unchecked, and carries only a message, which getString returns for display.
 */
package messenger.core.exception;

/**
 * Sign-in failed for a reason other than a wrong password.
 */
public class LoginException extends MsnProtocolException {

	private static final long serialVersionUID = 1L;

	public LoginException(String message) {
		super(message);
	}
}
