/*
 * Callback through which the conversation pager reports which chat thread was selected.
 */
package views.conversations;

import messenger.core.chat.ChatThread;

public interface ConversationListener {

	public void onChatThreadSelected(ChatThread thread);

}
