/*
 * Groups three sets of callbacks: session lifecycle events that receive the MsnMessenger;
 * chat-thread events that receive the ChatThread and, for messages, the ChatItem; and
 * networkStateChanged, which takes no arguments.
 */
package messenger.core.event;

import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.session.MsnSession;

/**
 * Messenger events fired by EventDispatcher: login and sign-in progress, logout, errors, chat
 * threads and network state. MsnMessengerAdapter has empty bodies for all of them.
 */
public interface MsnMessengerListener {

	void loginStarted(MsnMessenger messenger);
	void loginCompleted(MsnMessenger messenger);
	void signInStarted(MsnMessenger messenger);
	void signInContactListProblem(MsnMessenger messenger);
	void signInCompleted(MsnMessenger messenger);
	/**
	 * reason gives why the session ended, as an MsnSession.DisconnectReason.
	 */
	void logout(MsnMessenger messenger, MsnSession.DisconnectReason reason);
	void close(MsnMessenger messenger);
	void exceptionCaught(MsnMessenger messenger, Throwable e);

	void onChatThreadCreated(ChatThread chatThread);
	void onChatThreadClosed(ChatThread chatThread);
	void onMessageReceived(ChatThread chatThread, ChatItem chatItem);
	/**
	 * Read receipts use the same thread-and-item pair as received messages.
	 */
	void onMessageRead(ChatThread chatThread, ChatItem chatItem);

	void networkStateChanged();
}
