package messenger.core.message;

/**
 * Creates an iterator over the messages.
 *
 */
public interface MsnMessageChain {

	/**
	 * Creates an iterator over the messages.
	 * @return a iterator over the messages
	 */
	public MsnMessageIterator iterator();

}
