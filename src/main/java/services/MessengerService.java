/*
 * Android service that holds the one MsnMessenger, rebuilds it on each sign-in start, and shares
 * it with bound activities. A static instance lets isRunning answer without binding. Keep-alive is
 * a loop with the messenger: scheduleTimeout arms a wake-up alarm, the receiver takes a partial
 * wake lock and calls startKeepAlive, and callers release the lock through stopWakeLock. Messenger
 * events reach the registered ServiceBinderListeners through the inner MessengerListener.
 */
package services;

import adapters.EmoticonGetter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import constants.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.buffer.DisplayPictureManager;
import messenger.core.event.MsnMessengerAdapter;
import messenger.core.impl.MsnMessenger;
import messenger.core.session.MsnSession;
import messenger.core.util.GUID;

/**
 * Owns the single MsnMessenger of the process. ActivitySignIn starts it with the account to sign
 * in with; activities bind to it through MessengerServiceBinder. It also runs the keep-alive
 * alarm and posts the disconnected notification.
 */
public class MessengerService extends Service {

	/** start_reason of ActivitySignIn's start intent. */
	private static final int START_REASON_SIGN_IN = 1;

	private static final String ACTION_KEEP_ALIVE = "services.MessengerService.KEEP_ALIVE";

	/** Default-preferences key of this install's machine GUID, kept across sign-ins. */
	private static final String MACHINE_GUID_KEY = "machine_guid";

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static MessengerService instance;

	private final IBinder binder = new LocalBinder();
	/**
	 * Copy-on-write, so listeners may add or remove themselves while the messenger callbacks
	 * iterate the list.
	 */
	private final List<ServiceBinderListener> serviceListeners = new CopyOnWriteArrayList<ServiceBinderListener>();
	/**
	 * Objects that clients store by key, kept for the life of this service object.
	 */
	private final Map<String, Object> tags = new HashMap<String, Object>();
	private final MessengerListener messengerListener = new MessengerListener();

	private MsnMessenger messenger;
	private MsnNotificationManager notificationManager;
	private AlarmManager alarmManager;
	private PendingIntent keepAliveIntent;
	private PowerManager.WakeLock wakeLock;

	/** The keep-alive alarm: a PNG round runs under the wake lock, released by stopWakeLock. */
	private final BroadcastReceiver keepAliveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Before the first sign-in start messenger is null, so the alarm is ignored and no
			// lock is taken.
			if (messenger != null) {
				// The lock is not reference counted, so several alarms before a release still need
				// only one stopWakeLock.
				wakeLock.acquire();
				messenger.startKeepAlive();
			}
		}
	};

	public class LocalBinder extends Binder {
		public MessengerService getService() {
			return MessengerService.this;
		}
	}

	/**
	 * @return true while the service exists and holds a messenger
	 */
	public static boolean isRunning() {
		// Copied to a local so the null check and the messenger read use the same object.
		MessengerService service = instance;
		return service != null && service.messenger != null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The messenger's constructor reads the notification manager, so it is made first.
		notificationManager = new MsnNotificationManager(this);
		EmoticonGetter.initializeInstance(getApplicationContext());

		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MessengerService");
		wakeLock.setReferenceCounted(false);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// setPackage keeps the broadcast inside this app. Request code 0 and flags 0 give the same
		// PendingIntent each time, so cancel matches what scheduleTimeout set.
		keepAliveIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_KEEP_ALIVE).setPackage(getPackageName()), 0);
		// Registered at runtime, so alarms are handled only while this service exists; onDestroy
		// unregisters it.
		registerReceiver(keepAliveReceiver, new IntentFilter(ACTION_KEEP_ALIVE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The messenger is created here, before the starter binds, so it is there on attach.
		if (intent != null && intent.getIntExtra("start_reason", 0) == START_REASON_SIGN_IN) {
			// The old messenger is detached from messengerListener before logout, then replaced.
			if (messenger != null) {
				messenger.getEventDispatcher().removeMessengerListener(messengerListener);
				messenger.logout();
			}
			messenger = new MsnMessenger(intent.getStringExtra("user"), intent.getStringExtra("password"),
					Build.MODEL, getMachineGUID(), this);
			// The status falls back to Status.ONLINE when the intent has no "status" extra.
			messenger.setInitUserStatus(Status.getMsnUserStatus(intent.getIntExtra("status", Status.ONLINE)));
			messenger.getEventDispatcher().addMessengerListener(messengerListener);
			DisplayPictureManager.getInstance(getApplicationContext(), messenger);
			// Without auto_login the messenger is only built, and login is left to a later caller.
			if (intent.getBooleanExtra("auto_login", false))
				messenger.login();
		}
		// A restart by the system would bring no credentials.
		return START_NOT_STICKY;
	}

	private GUID getMachineGUID() {
		SharedPreferences prefs = getSharedPreferences();
		// A missing or malformed stored value parses to null. A new random GUID then takes its
		// place and is saved in upper-case form, so later sign-ins reuse it.
		GUID guid = GUID.parseGUID(prefs.getString(MACHINE_GUID_KEY, null));
		if (guid == null) {
			guid = GUID.createRandomGuid();
			prefs.edit().putString(MACHINE_GUID_KEY, guid.toString()).commit();
		}
		return guid;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// The alarm is cancelled before the receiver goes, so no keep-alive stays pending for it.
		cancelScheduledTimeout();
		unregisterReceiver(keepAliveReceiver);
		if (messenger != null) {
			messenger.getEventDispatcher().removeMessengerListener(messengerListener);
			messenger.logout();
			messenger = null;
		}
		notificationManager.clearAllNotifications();
		// Any lock still held from a keep-alive round is released here.
		stopWakeLock();
		super.onDestroy();
	}

	/**
	 * @return the messenger, or null before a sign-in started the service
	 */
	public MsnMessenger getMessenger() {
		return messenger;
	}

	public void addServiceListener(ServiceBinderListener listener) {
		serviceListeners.add(listener);
	}

	public void removeServiceListener(ServiceBinderListener listener) {
		serviceListeners.remove(listener);
	}

	public void setTag(String key, Object value) {
		tags.put(key, value);
	}

	public Object getTag(String key) {
		return tags.get(key);
	}

	/**
	 * The default preferences, the same ones the settings screen writes.
	 */
	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public MsnNotificationManager getNotificationManager() {
		return notificationManager;
	}

	/**
	 * Arms the keep-alive alarm to fire after the given time.
	 */
	public void scheduleTimeout(int millis) {
		// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device. Setting
		// the same PendingIntent replaces any earlier alarm, so only one keep-alive is ever
		// pending.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, keepAliveIntent);
	}

	public void cancelScheduledTimeout() {
		alarmManager.cancel(keepAliveIntent);
	}

	public void stopWakeLock() {
		// Releases only when held, so calling this with no round running does nothing.
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	@SuppressWarnings("deprecation")
	public boolean isScreenOn() {
		return ((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn();
	}

	private class MessengerListener extends MsnMessengerAdapter {

		@Override
		public void signInCompleted(MsnMessenger m) {
			for (ServiceBinderListener listener : serviceListeners)
				listener.onMessengerConnected(m);
		}

		@Override
		public void logout(MsnMessenger m, MsnSession.DisconnectReason reason) {
			// Only a lost connection and a sign-in elsewhere get the disconnected notification.
			if (reason == MsnSession.DisconnectReason.CONNECTION_CLOSED
					|| reason == MsnSession.DisconnectReason.REQUEST_FROM_OTHER_PLACE)
				notificationManager.setLogoutNotification(reason);
			// Listeners hear of every disconnect, whatever the reason.
			for (ServiceBinderListener listener : serviceListeners)
				listener.onMessengerDisconnected();
		}
	}
}
