package messenger.core.event;

import messenger.core.addressbook.MsnUser;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;

/**
 * An interface to chat events related to a single chat thread open with 
 * some MSN users
 */
public interface MsnChatListener {

	// room events 
	void onChatThreadCreated(ChatThread chatThread);
	/**
	 * Implementations must supply every method declared here. Extending MsnChatAdapter avoids
	 * writing empty bodies for callbacks that are not needed.
	 */
	void onChatThreadClosed(ChatThread chatThread);
	
	// messages and nudge
	void onMessageReceived(ChatThread 
		chatThread, ChatItem chatItem);
	void onMessageRead(ChatThread
		chatThread, ChatItem chatItem);	
	void onMessageUpdated(ChatThread
		chatThread, ChatItem chatItem);
	
	// contact related events
	void onContactJoinChatThread(ChatThread 
		chatThread, MsnUser contact);
	void onContactLeftChatThread(ChatThread
		chatThread, MsnUser contact);
	void onContactThreadStatusChanged(ChatThread
		chatThread, MsnUser contact);
	void onContactNudgeReceived(ChatThread 
		chatThread, MsnUser senderContact);
}
