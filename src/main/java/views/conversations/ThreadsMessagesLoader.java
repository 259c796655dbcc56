/*
 * Loads up to 50 earlier chat items of a thread in the background, prepends them to the adapter on
 * the UI thread and then reports how many came back.
 */
package views.conversations;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import java.util.List;

import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;

public class ThreadsMessagesLoader extends
		AsyncTask<Long, ChatItem, List<ChatItem>> {

	private final ChatThread chatThread;
	private final ArrayAdapter<ChatItem> chatAdapter;
	private final ThreadsMessagesLoaderListener listener;
	
	public ThreadsMessagesLoader(ArrayAdapter<ChatItem> chatAdapter,
			ChatThread chatThread, ThreadsMessagesLoaderListener listener) {
		this.chatThread = chatThread;
		this.chatAdapter = chatAdapter;
		this.listener = listener;
	}

	@Override
	protected List<ChatItem> doInBackground(Long... params) {
		// A time stamp of zero or less loads the latest 50 items; a positive one asks the thread
		// for 50 items relative to that time.
		long timestamp = params[0];
		
		if(timestamp > 0) {
			return chatThread.getLastMessages(50, timestamp);
		} else {
			return chatThread.getLastMessages(50);
		}

	}

	@Override
	protected void onPostExecute(List<ChatItem> result) {
		// Runs on the UI thread, so the adapter may be changed here; a null result inserts nothing
		// and reports 0.
		if (result != null)
			for (ChatItem ci : result) {
				// Each item goes to index 0, so the batch ends up in reverse order: a result of a,
				// b, c sits at the top as c, b, a.
				chatAdapter.insert(ci, 0);
			}
		
		if(listener != null)
			listener.onThreadsMessagesLoaded(result != null ? result.size() : 0);
		
	}

}
