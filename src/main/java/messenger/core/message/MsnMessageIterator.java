package messenger.core.message;

/**
 * Basic interface to iterate backwards through the messages.
 *
 */
public interface MsnMessageIterator {

	/**
	 * Checks if there is a previous message.
	 * @return true if there is a previous message, false otherwise.
	 */
	public boolean hasPrevious();

	/**
	 * Returns the previous message.
	 * @return the previous message
	 */
	public MsnMessage previous();

}
