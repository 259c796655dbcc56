package services;

import activities.ActivityChat;
import activities.ActivityLogin;
import activities.MainActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.owner.MsnOwner;
import messenger.core.chat.ChatThread;
import messenger.core.session.MsnSession;

import views.conversations.ConversationsFragment;

/**
 * Fixed notification ids passed to notify/cancel; posting again under the same id replaces the
 * earlier notification.
 */
public class MsnNotificationManager {
	private static final int STATUS_NOTIFICATION = 1;
	private static final int MESSAGES_NOTIFICATION = 2;
	private static final int EMAIL_NOTIFICATION = 3;
	private static final int WARNING_NOTIFICATION = 4;
	/**
	 * Delay in milliseconds (30 s) after setSignedInTime before contact sign-on alerts are shown.
	 */
	private static final long NOTIFICATION_START_TIME = 30000;
	
	/**
	 * Vibrator pattern alternates off/on durations starting with off: five 100 ms buzzes with 50
	 * ms gaps, then one 400 ms buzz (1150 ms in total).
	 */
	private static final long[] nudgePattern = new long[]{0, 100, 50, 100, 50, 100, 50, 100, 50, 100, 50, 400};
	
	private final MessengerService service;
	private final NotificationManager notificationManager;
	private final SharedPreferences sprefs;
	private final Context ctx;
	
	/**
	 * Stays 0 until setSignedInTime is called, so contact alerts are not held back before then.
	 */
	private long signedInTime = 0;
	/**
	 * Contacts whose sign-on notification is posted under contact.hashCode(), kept so those
	 * notifications can be cancelled later. Copy-on-write, so iteration runs over a snapshot while
	 * other threads add or remove.
	 */
	private List<MsnUser> userList = new CopyOnWriteArrayList<MsnUser>();

	public MsnNotificationManager(MessengerService service) {
		this.service = service;
		this.ctx = service.getApplicationContext();
		this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		this.sprefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void clearStatusNotification() {
		// Passing true also removes the status notification posted by startForeground.
		service.stopForeground(true);
	}
	
	protected void clearMessagesNotification() {
		notificationManager.cancel(MESSAGES_NOTIFICATION);
	}
	
	protected void clearAllNotifications() {
		clearStatusNotification();
		clearMessagesNotification();
		clearOnlineContactsNotification();
		clearEmailNotification();
	}
	
	public void clearEmailNotification() {
		notificationManager.cancel(EMAIL_NOTIFICATION);
	}
	
	/**
	 * Does nothing when the status notification preference is off.
	 */
	public void setStatusNotification(MsnOwner owner){
		if (sprefs.getBoolean("status_notification_preference", true) ){
			
			int status = Status.getStatus(owner.getStatus());
			
			String notificationTitle = "Talkdroid - " + service.getString(Status.getStatusResourceString(status));
			
			String notificationText = owner.getId();
			
			setForegroundNotification(Status.getStatusResourceImageBar(status), notificationTitle, notificationText);
		}
	}
	
	/**
	 * Runs the service in the foreground with this notification; the ongoing flag keeps the user
	 * from dismissing it.
	 */
	private void setForegroundNotification(int icon, String notificationTitle, String notificationText) {

		Notification notification = new Notification(icon, notificationTitle, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), 0);
		
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(service, notificationTitle, notificationText, contentIntent);
		service.startForeground(STATUS_NOTIFICATION, notification);
		
	}

	public void setLogoutNotification(MsnSession.DisconnectReason reason) {
		int status = Status.getStatus(MsnUserStatus.OFFLINE);
		
		String notificationTitle = "Talkdroid - " + service.getString(Status.getStatusResourceString(status));
		
		Notification notification = new Notification(R.drawable.ic_warning, notificationTitle, System.currentTimeMillis());
		
		if (sprefs.getBoolean("notification_vibrate_preference", true)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		// Removed when the user taps it, which opens the login screen.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent loginIntent = new Intent(service, ActivityLogin.class);
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, loginIntent, 0);
		
		// A sign-in elsewhere has its own text; a closed connection and any other reason say the
		// connection was lost.
		switch (reason) {
		case REQUEST_FROM_OTHER_PLACE:
			notification.setLatestEventInfo(service, notificationTitle, service.getString(R.string.disconnected_other_place), contentIntent);
			break;
		case CONNECTION_CLOSED:
			notification.setLatestEventInfo(service, notificationTitle, service.getString(R.string.connection_lost), contentIntent);
			break;
		default:
			notification.setLatestEventInfo(service, notificationTitle, service.getString(R.string.connection_lost), contentIntent);
			break;
		}

		notificationManager.notify(WARNING_NOTIFICATION, notification);
	}
	
	/**
	 * Summarises unread messages from every chat that is not currently open. With none, the
	 * message notification is cancelled. mute drops light, vibration and sound but still posts.
	 */
	public void setMessageNotification(boolean mute, boolean nudge) {
		
		if ( sprefs.getBoolean("message_notification_preference", true) )
		{
			try {
				MsnUser contact = null;
				int contacts = 0;
				boolean updateNotification = false;
				StringBuilder notificationText = new StringBuilder();
				
				for (ChatThread chatThread: service.getMessenger().getActiveChatThreads()) {
				
					// The chat on screen is skipped, so its unread count never shows here.
					if (chatThread.isActiveChatThread()){
						continue;
					}
					
					int messages = chatThread.getUnreadMessages();
					
					if (messages > 0) {
						
						if (contacts > 0) {
							notificationText.append(", ");
						}
						
						// Builds text such as "Group (2), Name (3)".
						notificationText.append((chatThread.isMultiParty() ? service.getString(R.string.chat_group) : chatThread.getThreadContact().getDisplayName()));
						notificationText.append(" (");
						notificationText.append(messages);
						notificationText.append(")");
						contacts++;
						// After the loop this holds the last listed chat's contact; tapping opens
						// that chat.
						contact = chatThread.getThreadContact();
						updateNotification |= !chatThread.isActiveChatThread();
					}				
				}
				
				if (contacts == 0) {
					clearMessagesNotification();
					return;
				}
				
				String notificationTitle = "Talkdroid - " + service.getString(R.string.new_message);
				Notification notification = new Notification(R.drawable.status_new_message, notificationTitle, System.currentTimeMillis());
				
				if (!mute) {
					if (sprefs.getBoolean("notification_led_preference", true)) {
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						notification.ledARGB = sprefs.getInt("notification_led_color", Color.BLUE);
						notification.ledOnMS = 1000;
						notification.ledOffMS = 5000;
					}
					if (nudge) {
						if (sprefs.getBoolean("nudge_notification_vibrate_preference", true)) {
							notification.vibrate = nudgePattern;
						}
					}else{
						if (sprefs.getBoolean("notification_vibrate_preference", true)) {
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
					}
					String ringtone = "";
					if(nudge){
						ringtone = sprefs.getString("nudge_notification_sound_preference", "notSelected");
					}else{
						ringtone = sprefs.getString("notification_sound_preference", "notSelected");
					}
					
					// "notSelected" is the default when nothing is stored and uses the system
					// sound; an empty value leaves the sound unset; anything else is read as a
					// ringtone URI.
					if ("notSelected".equals(ringtone)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					} else if (!"".equals(ringtone)) {
						notification.sound = Uri.parse(ringtone);
					}
				}
				
				
				
				Intent chatIntent = new Intent(service, ActivityChat.class);
				
				if (contact != null) {
					chatIntent.putExtra(ConversationsFragment.INTENT_CONTACT_ID, contact.getId());
					chatIntent.putExtra(ConversationsFragment.INTENT_CONTACT_TYPE, contact.getMemberType().getCode());

					// Request code 0 and the same target are reused, so FLAG_UPDATE_CURRENT is
					// needed for the new contact extras to replace those of an earlier pending
					// intent.
					PendingIntent contentIntent = PendingIntent.getActivity(service, 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(service, notificationTitle, notificationText.toString(), contentIntent);
				}else{
					PendingIntent contentIntent = PendingIntent.getActivity(service, 0, chatIntent, 0);
					notification.setLatestEventInfo(service, notificationTitle, service.getString(R.string.message_received), contentIntent);
				}
				
				notificationManager.notify(MESSAGES_NOTIFICATION, notification);
				
				} catch (Exception e) {
					e.printStackTrace();
			}
		}
	}
	
	public void doNudgeVibration() {
		boolean vibrate = sprefs.getBoolean("nudge_notification_vibrate_preference", true);
		
		if (vibrate) {
			Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index -1 plays the pattern once.
			vibrator.vibrate(nudgePattern, -1);
		}
	}
	
	public void clearContactOnline(MsnUser contact) {
		// Same id that notifyContactOnline posted under.
		notificationManager.cancel(contact.hashCode());
		
		userList.remove(contact);
	}
	
	public void clearOnlineContactsNotification() {
		for (MsnUser u: userList) {
			notificationManager.cancel(u.hashCode());
			
			userList.clear();
		}
	}
	
	public void setSignedInTime() {
		this.signedInTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Only acts when the contact preference is on (off by default) and at least
	 * NOTIFICATION_START_TIME has passed since sign-in.
	 */
	public void notifyContactOnline(final MsnUser contact) {

		if (sprefs.getBoolean("contact_notification_preference", false) ){
			long presentTime = System.currentTimeMillis();
			// Wait 30 seconds after sign-in to show the alerts to avoid receiving notifications from all online contacts on bootup
			if (presentTime - signedInTime >= NOTIFICATION_START_TIME) {
				
				
				if (service.isScreenOn()) {
					
					// Shows a toast if the screen is on
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post( new Runnable() {
						@Override
						public void run() {
							// "%s" is replaced literally with the display name rather than through
							// String.format.
							Toast.makeText(service, service.getString(R.string.contact_signed_on).replace("%s", contact.getDisplayName()), Toast.LENGTH_LONG)
						 		.show();
						    }
						});
					
				} else {
					// Show a notification if the screen is off
					
					String notificationTitle = service.getString(R.string.contact_signed_on).replace("%s", contact.getDisplayName());
					
					int status = Status.getStatus(contact.getStatus());
					
					Notification notification = new Notification(Status.getStatusResourceImageBar(status), notificationTitle, System.currentTimeMillis());
					
					if (sprefs.getBoolean("contact_notification_led_preference", true)) {
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						notification.ledARGB = sprefs.getInt("contact_notification_led_color", Color.RED);
						notification.ledOnMS = 1000;
						notification.ledOffMS = 5000;
					}
					if (sprefs.getBoolean("contact_notification_vibrate_preference", true)) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					
					String ringtone = sprefs.getString("contact_notification_sound_preference", "notSelected");
					
					if ("notSelected".equals(ringtone)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					} else if (!"".equals(ringtone)) {
						notification.sound = Uri.parse(ringtone);
					}
					
					Intent mainIntent = new Intent(service, MainActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(service, 0, mainIntent, 0);
					notification.setLatestEventInfo(service, notificationTitle, notificationTitle, contentIntent);

					// Each contact gets its own notification, keyed by hashCode; the contact is
					// recorded so the clear methods can cancel it.
					notificationManager.notify(contact.hashCode(), notification);
					
					userList.add(contact);
				}
			}
		}
	}

	/**
	 * Title is the email id; the text is fromName, or emailFrom when fromName is null or empty.
	 * Shares EMAIL_NOTIFICATION with notifyUnreadMails, so each replaces the other.
	 */
	public void notifyNewEmail(String emailId, String emailFrom, String fromName) {
		
		if (sprefs.getBoolean("email_notification_preference", true)) {
		
			Notification notification = new Notification(R.drawable.status_mail, emailId, System.currentTimeMillis());
			
			if (sprefs.getBoolean("email_notification_led_preference", true)) {
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = sprefs.getInt("email_notification_led_color", Color.GREEN);
				notification.ledOnMS = 1000;
				notification.ledOffMS = 5000;
			}
			if (sprefs.getBoolean("email_notification_vibrate_preference", true)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			
			String ringtone = sprefs.getString("email_notification_sound_preference", "notSelected");
			
			if ("notSelected".equals(ringtone)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else if (!"".equals(ringtone)) {
				notification.sound = Uri.parse(ringtone);
			}
			
			// Tapping opens the web mail page in a browser.
			Intent emailIntent = new Intent(Intent.ACTION_VIEW);
			emailIntent.setData(Uri.parse("http://mail.live.com"));
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, emailIntent, 0);
			
			
			notification.setLatestEventInfo(service, emailId, (fromName == null || "".equals(fromName) ? emailFrom : fromName), contentIntent);
			
	
			notificationManager.notify(EMAIL_NOTIFICATION, notification);
		}
	}
	
	/**
	 * mute drops light, vibration and sound but still posts; failures are only logged.
	 */
	public void notifyUnreadMails(int unread, boolean mute){
		if (sprefs.getBoolean("email_notification_preference", true)) {
			
			try {
				Notification notification = new Notification(R.drawable.status_mail, service.getString(R.string.new_email), System.currentTimeMillis());
				
				if (!mute) {
					if (sprefs.getBoolean("email_notification_led_preference", true)) {
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						notification.ledARGB = sprefs.getInt("email_notification_led_color", Color.GREEN);
						notification.ledOnMS = 1000;
						notification.ledOffMS = 5000;
					}
					if (sprefs.getBoolean("email_notification_vibrate_preference", true)) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					}
					
					String ringtone = sprefs.getString("email_notification_sound_preference", "notSelected");
					
					if ("notSelected".equals(ringtone)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					} else if (!"".equals(ringtone)) {
						notification.sound = Uri.parse(ringtone);
					}
				}
				
				Intent emailIntent = new Intent(Intent.ACTION_VIEW);
				emailIntent.setData(Uri.parse("http://mail.live.com"));
				PendingIntent contentIntent = PendingIntent.getActivity(service, 0, emailIntent, 0);
				
				
				// Text is the user id followed by the count, e.g. "<user id> (3)".
				notification.setLatestEventInfo(service, service.getString(R.string.new_email), new StringBuilder(String.valueOf(service.getMessenger().getUserId())).append(" (").append(unread).append(")").toString(), contentIntent);
				
		
				notificationManager.notify(EMAIL_NOTIFICATION, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
