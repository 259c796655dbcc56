/*
 * The unchecked base of the protocol exceptions, so methods that throw it need not declare it;
 * getString returns the message unchanged.
 */
package messenger.core.exception;

/**
 * A protocol failure; getString() gives the text shown to the user.
 */
public class MsnProtocolException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MsnProtocolException(String message) {
		super(message);
	}

	public String getString() {
		return getMessage();
	}
}
