/*
 * Implements all thirteen callbacks with empty bodies; none returns a value or throws, so an event
 * that is not overridden has no effect.
 */
package messenger.core.event;

import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.session.MsnSession;

/**
 * Empty implementations of every MsnMessengerListener method, so a subclass overrides only the
 * events it needs.
 */
public class MsnMessengerAdapter implements MsnMessengerListener {

	public void loginStarted(MsnMessenger messenger) { }

	public void loginCompleted(MsnMessenger messenger) { }

	public void signInStarted(MsnMessenger messenger) { }

	public void signInContactListProblem(MsnMessenger messenger) { }

	public void signInCompleted(MsnMessenger messenger) { }

	/**
	 * The disconnect reason is ignored unless a subclass overrides this.
	 */
	public void logout(MsnMessenger messenger, MsnSession.DisconnectReason reason) { }

	public void close(MsnMessenger messenger) { }

	/**
	 * Errors are ignored by default, so a subclass that needs to see failures must override this.
	 */
	public void exceptionCaught(MsnMessenger messenger, Throwable e) { }

	public void onChatThreadCreated(ChatThread chatThread) { }

	public void onChatThreadClosed(ChatThread chatThread) { }

	public void onMessageReceived(ChatThread chatThread, ChatItem chatItem) { }

	public void onMessageRead(ChatThread chatThread, ChatItem chatItem) { }

	/**
	 * Takes no messenger argument, unlike the login events.
	 */
	public void networkStateChanged() { }
}
