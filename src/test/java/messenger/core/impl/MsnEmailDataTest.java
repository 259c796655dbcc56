/*
 * Feeds mail notifications through IncomingMSG as a session would receive them, and checks the
 * unread-mail notification the service posts. receive builds a raw MSG frame with a computed
 * length, parses it and hands it to the session. shownText reads the posted text back through
 * Robolectric's notification shadow. The first message sets the starting counts, and later
 * active-mail messages change them by folder and delta.
 */
package messenger.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.ByteBuffer;

import messenger.core.message.incoming.IncomingMSG;
import messenger.core.session.MsnSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import services.MessengerService;

@RunWith(RobolectricTestRunner.class)
public class MsnEmailDataTest {

	/**
	 * The notification id the mail count is posted under, used both to read the text and to check
	 * its removal.
	 */
	private static final int EMAIL_NOTIFICATION = 3;

	private MsnSession session;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		Intent start = new Intent().putExtra("start_reason", 1).putExtra("user", "alice@example.com").putExtra("password", "secret");
		MessengerService service = Robolectric.buildService(MessengerService.class, start).create().startCommand(0, 1).get();
		// The session is only the context that messageReceived runs in.
		session = new MsnSession(service.getMessenger(), "messenger.hotmail.com", 1863, null);
		notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void receive(String headers) {
		// Every payload gets the MIME-Version header first; the caller supplies the content type
		// and body.
		byte[] payload = ("MIME-Version: 1.0\r\n" + headers).getBytes();
		// The length on the command line is the payload's byte count, which readFromBuffer uses to
		// take exactly that many bytes after the line.
		byte[] line = ("MSG Hotmail Hotmail " + payload.length + "\r\n").getBytes();
		IncomingMSG msg = new IncomingMSG();
		// flip puts the limit at the end of the written bytes and the position back at the command
		// line, ready for parsing.
		msg.readFromBuffer(ByteBuffer.allocate(line.length + payload.length).put(line).put(payload).flip());
		msg.messageReceived(session);
	}

	private String shownText() {
		return notifications.getNotification(EMAIL_NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Mail read out of another folder leaves the count alone; reading the last unread mail clears the notification. */
	@Test
	public void onlyInboxMailReadLowersTheCountAndNoneLeftClearsIt() {
		// The initial data puts 2 in IU, the value the notification shows after the next message.
		receive("Content-Type: text/x-msmsgsinitialmdatanotification; charset=UTF-8\r\n\r\n"
				+ "Mail-Data: <MD><E><I>5</I><IU>2</IU><O>0</O><OU>0</OU></E></MD>\r\n");
		// Mail read in a folder other than ACTIVE, with a delta of 1, must leave the count at 2.
		receive("Content-Type: text/x-msmsgsactivemailnotification; charset=UTF-8\r\n\r\n"
				+ "Src-Folder: HM_BuLkMail_\r\nMessage-Delta: 1\r\n");
		// The text is the account followed by the unread count in parentheses.
		assertEquals("alice@example.com (2)", shownText());

		// A delta of 2 from ACTIVE takes the count from 2 to 0, so the notification is removed
		// instead of showing (0).
		receive("Content-Type: text/x-msmsgsactivemailnotification; charset=UTF-8\r\n\r\n"
				+ "Src-Folder: ACTIVE\r\nMessage-Delta: 2\r\n");
		assertNull(notifications.getNotification(EMAIL_NOTIFICATION));
	}
}
