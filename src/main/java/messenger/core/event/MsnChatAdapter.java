/*
 * Gives each MsnChatListener callback an empty body, so a subclass overrides only the chat events
 * it needs and inherits no-ops for the rest.
 */
package messenger.core.event;

import messenger.core.addressbook.MsnUser;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;

/**
 * It is concrete, not abstract, so it can be instantiated directly as a listener that ignores
 * every chat event.
 */
public class MsnChatAdapter implements MsnChatListener {
	
	public void onChatThreadCreated(ChatThread chatThread) { }

	public void onChatThreadClosed(ChatThread chatThread) { }

	public void onMessageReceived(ChatThread chatThread, ChatItem chatItem) { }

	public void onMessageRead(ChatThread chatThread, ChatItem chatItem) { }

	public void onMessageUpdated(ChatThread chatThread, ChatItem chatItem) { }

	public void onContactJoinChatThread(ChatThread chatThread,
			MsnUser contact) {	}

	public void onContactLeftChatThread(ChatThread chatThread, MsnUser contact) { }

	public void onContactThreadStatusChanged(ChatThread chatThread,
			MsnUser contact) { }

	public void onContactNudgeReceived(ChatThread chatThread,
			MsnUser senderContact) { }
	
}
