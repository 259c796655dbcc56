/*
 * Callback for the loader, told how many items it inserted, or 0 for a null result.
 */
package views.conversations;

public interface ThreadsMessagesLoaderListener {
	public void onThreadsMessagesLoaded(int count);
}
