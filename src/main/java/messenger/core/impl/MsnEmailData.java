/*
 * Counts unread Inbox mail under the object's lock. The initial count and read deltas are clamped
 * at zero and either show or clear the unread notification. Each new mail raises the count and
 * posts its own new-mail notification instead.
 */
package messenger.core.impl;

/**
 * Keeps the count of unread mails in the owner's Inbox, as the mail notifications from the server
 * report it, and shows it through the notification manager.
 */
public class MsnEmailData {

	private final MsnMessenger messenger;

	private int unread;

	public MsnEmailData(MsnMessenger messenger) {
		this.messenger = messenger;
	}

	/**
	 * The count sent at sign-in. It is shown without sound, since no new mail came in.
	 */
	public synchronized void setInitialUnread(int unread) {
		this.unread = Math.max(0, unread);
		showUnread();
	}

	/**
	 * messageDelta mails of the Inbox were read or moved away.
	 */
	public synchronized void setAsRead(int messageDelta) {
		// For example, 3 read when 2 are known leaves 0, which clears the notification.
		unread = Math.max(0, unread - messageDelta);
		showUnread();
	}

	public synchronized void newIncomingMessage(String fromEmail, String fromName, String subject) {
		unread++;
		messenger.getNotificationManager().notifyNewEmail(subject, fromEmail, fromName);
	}

	private void showUnread() {
		if (unread > 0)
			messenger.getNotificationManager().notifyUnreadMails(unread, true);
		else
			messenger.getNotificationManager().clearEmailNotification();
	}
}
