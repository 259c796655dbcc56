/*
 * An unchecked MsnProtocolException subtype, so a caller can catch it apart from other sign-in
 * failures.
 */
package messenger.core.exception;

/**
 * The token service refused the user's password.
 */
public class IncorrectPasswordException extends MsnProtocolException {

	private static final long serialVersionUID = 1L;

	public IncorrectPasswordException(String message) {
		super(message);
	}
}
