/*
 * Runs MessengerService under Robolectric against the in-process servers that StandIn starts and
 * checks the work it does without a user: mail notifications, the keep-alive alarm, recovery after
 * the connection drops or is closed, and contact sign-on toasts. Each test writes preferences
 * first, signs alice in, then drives the servers and idles the main looper through StandIn.waitFor
 * until the expected notification, alarm, session or toast appears. The servers and the service
 * live in fields, so tearDown can destroy the service and sign out and close whatever a test left
 * running, even after a failure.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.concurrent.TimeUnit;

import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.IncomingNFY;
import messenger.core.session.MsnSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServers;
import support.StandIn;

/** The service's background jobs against the stand-in: mail count, new and read mail, keep-alive, lost or closed connection, contact sign-on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	/**
	 * Reassigned when a test restarts the servers, so tearDown always stops the latest ones.
	 */
	private StandInServers servers;
	/**
	 * Set by signInAlice; its notifications, alarms and messenger are what the tests inspect.
	 */
	private MessengerService service;

	@Before
	public void setUp() throws Exception {
		// Fresh servers for every test, so what one test changes on them, such as mail counts,
		// does not carry over.
		servers = StandIn.start();
	}

	@After
	public void tearDown() {
		// Null when a test failed before signIn returned, as after a timeout inside it.
		if (service != null)
			service.onDestroy();
		StandIn.stop(servers);
	}

	/**
	 * Writes one default shared preference, choosing the putter by the value's runtime type:
	 * Boolean and Integer get their own, and anything else is cast to String, so any other type
	 * fails with a ClassCastException.
	 */
	private static void setPreference(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putString(key, (String) value);
		// commit writes synchronously, so the value is stored before the service that reads it is
		// started.
		editor.commit();
	}

	private void signInAlice() throws InterruptedException {
		service = StandIn.signIn("alice@test.local", "alice-pass", Status.ONLINE);
		// StandIn.signIn returns once contacts have arrived, which can be before the messenger
		// reports SIGNED_IN; the tests that use the session need the state itself.
		StandIn.waitFor("sign-in completed", () -> service.getMessenger().isInState(MsnMessenger.MessengerStatus.SIGNED_IN));
	}

	/** The server's echo of the presence, the sign-in's last answer, is the newest message in: nothing of the sign-in is left to do. */
	private static boolean presenceEchoed(MsnMessenger messenger) {
		return messenger.getSession().getIncomingMessageChain().iterator().previous() instanceof IncomingNFY;
	}

	/** The posted notification whose text is the given one, or null. */
	private Notification notification(String text) {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		// Only the content text is matched; String.valueOf turns an absent text into "null"
		// instead of throwing, and the first match is returned.
		for (Notification n : notifications.getAllNotifications())
			if (text.equals(String.valueOf(shadowOf(n).getContentText())))
				return n;
		return null;
	}

	/**
	 * Follows the unread count from sign-in through a new message, junk mail and mail read
	 * elsewhere, checking the new-mail notification's look and tap action along the way.
	 */
	@Test
	public void unreadCountNewMailAndMailReadElsewhereAreNotified() throws Exception {
		// Set before sign-in, so the colour is in place by the time the service builds the mail
		// notifications checked below.
		setPreference("email_notification_led_color", Color.BLUE);
		signInAlice();
		// The count comes from the servers' data for alice and is shown in parentheses after the
		// account name; the title is the new-mail string.
		StandIn.waitFor("mail notification", () -> notification("alice@test.local (3)") != null);
		assertEquals(service.getString(R.string.new_email), shadowOf(notification("alice@test.local (3)")).getContentTitle());

		// A message arriving in the ACTIVE folder gets a notification of its own, with the sender
		// as text and the subject as title.
		servers.newMail("alice@test.local", "Bob", "bob@test.local", "Lunch", "ACTIVE");
		StandIn.waitFor("new mail", () -> notification("Bob") != null);
		Notification mail = notification("Bob");
		assertEquals("Lunch", shadowOf(mail).getContentTitle());
		assertEquals(Color.BLUE, mail.ledARGB);
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, mail.defaults);
		// contentIntent is a PendingIntent; its shadow returns the intent saved in it, here a view
		// action on the web mail page.
		Intent webMail = shadowOf(mail.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, webMail.getAction());
		assertEquals("http://mail.live.com", webMail.getDataString());

		// Junk mail is not counted: 3 + 1 - 2.
		servers.newMail("alice@test.local", "Spam", "spam@test.local", "Offer", "HM_BuLkMail_");
		// Had the junk mail been counted, the count would be 3 + 1 + 1 - 2 = 3, and the wait for 2
		// would time out.
		servers.readMail("alice@test.local", "ACTIVE", 2);
		StandIn.waitFor("count after reading", () -> notification("alice@test.local (2)") != null);
	}

	@Test
	public void keepAlivePingIsAnsweredAndTheNextOneScheduled() throws Exception {
		// Auto-scheduling lets armed alarms go off as Robolectric's clock reaches them, instead of
		// only being recorded.
		ShadowAlarmManager.setAutoSchedule(true);
		signInAlice();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
		// Trigger time of the alarm armed during sign-in; the next one must come later.
		long first = alarms.peekNextScheduledAlarm().triggerAtTime;

		// The keep-alive alarm goes off on Robolectric's clock: PNG, then QNG arms the next one.
		// Robolectric's clock may have moved a frame since the alarm was armed, so QNG's 50 s count from the ping.
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		// Read right after the idle that fired the alarm, so it marks the ping's moment.
		long ping = SystemClock.elapsedRealtime();
		// Waits for an alarm later than the first and for the latest wake lock to be released, so
		// the alarm read below is the one armed once the answer was handled, not an interim one.
		StandIn.waitFor("QNG", () -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().triggerAtTime > first
				&& !ShadowPowerManager.getLatestWakeLock().isHeld());
		// With the ping at, say, 60000 ms of elapsed time, the next alarm must be set for 110000
		// ms.
		assertEquals(ping + 50000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void lostConnectionReconnectsOrIsNotifiedAsThePreferenceSays() throws Exception {
		// Goes through setPreference's String branch, so the service finds the string "0", not an
		// int.
		setPreference("reconnection_preference_timeout", "0");
		signInAlice();
		MsnMessenger alice = service.getMessenger();
		// The sign-in's last sends (lists, presence) would otherwise go over the next session before it signs in.
		StandIn.waitFor("presence echoed", () -> presenceEchoed(alice));
		// Kept to tell the old session from the one a reconnection creates.
		MsnSession lost = alice.getSession();

		// With reconnection on, dropping every connection must lead to a new session that signs in
		// again.
		servers.dropConnections();
		StandIn.waitFor("reconnect", () -> alice.getSession() != lost && alice.isInState(MsnMessenger.MessengerStatus.SIGNED_IN));
		assertFalse(lost.isAvailable());

		// With reconnection off, the same drop must end in a connection-lost notification instead
		// of a new session.
		setPreference("reconnect_preference", false);
		servers.dropConnections();
		StandIn.waitFor("disconnected notification", () -> notification(service.getString(R.string.connection_lost)) != null);
	}

	@Test
	public void serverClosingTheConnectionReconnectsOrIsNotifiedAsThePreferenceSays() throws Exception {
		setPreference("reconnection_preference_timeout", "0");
		signInAlice();
		MsnMessenger alice = service.getMessenger();
		StandIn.waitFor("presence echoed", () -> presenceEchoed(alice));
		MsnSession closed = alice.getSession();

		// Closing the servers ends the connection from their side; new servers are started at once
		// so the reconnection can succeed, and the field is updated so tearDown stops them.
		servers.close();
		servers = StandIn.start();
		StandIn.waitFor("reconnect", () -> alice.getSession() != closed && alice.isInState(MsnMessenger.MessengerStatus.SIGNED_IN));
		assertFalse(closed.isAvailable());

		setPreference("reconnect_preference", false);
		// No restart this time, so with reconnection off the service can only report the loss.
		servers.close();
		StandIn.waitFor("disconnected notification", () -> notification(service.getString(R.string.connection_lost)) != null);
	}

	/** MsnNotificationManager times the 30 s with System.currentTimeMillis, which Robolectric's clock answers in an instrumented package. */
	@Test
	@Config(instrumentedPackages = "services")
	public void contactSigningOnIsAnnouncedWithItsPreference() throws Exception {
		// Turns on the sign-on alerts whose toast is awaited at the end.
		setPreference("contact_notification_preference", true);
		signInAlice();
		// The sign-in time is taken just after SIGNED_IN shows.
		StandIn.waitFor("presence echoed", () -> presenceEchoed(service.getMessenger()));

		// Sign-on alerts start 30 s after the sign-in.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// bob on a device of his own, whose sign-in leaves alice's notification manager alone
		StandIn.other(Robolectric.buildService(MessengerService.class).create().get(), "bob@test.local", "bob-pass");
		// The expected text is the sign-on string with bob's name in place of %s; bob signs in
		// after the 30 s idle, so his sign-on falls where alerts are already shown.
		String announced = service.getString(R.string.contact_signed_on).replace("%s", "Bob");
		StandIn.waitFor("announcement", () -> announced.equals(ShadowToast.getTextOfLatestToast()));
	}
}
