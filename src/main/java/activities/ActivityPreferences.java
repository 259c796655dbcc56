/*
 * Shows the main settings screen and applies some changes at once through the running messenger. A
 * shared-preference listener registered in onCreate and removed in onDestroy reacts to the status
 * notification, chat history and Facebook keys. The messenger itself arrives later through a
 * service bound in onCreate and is dropped when the service detaches. Clicking one of three LED
 * colour entries opens a colour picker whose choice is written back under the same key.
 */
package activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.actionbarsherlock.R;

import messenger.core.impl.MsnMessenger;

import services.MessengerService;
import services.MessengerServiceBinder;
import services.ServiceBinderListener;

import util.ui.ColorPickerDialog;

public class ActivityPreferences extends PreferenceActivity implements ServiceBinderListener {

	private SharedPreferences prefs;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private MessengerServiceBinder binder;
	private MsnMessenger messenger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is set to OK at creation, so any way of leaving the screen reports OK to the
		// caller.
		setResult(RESULT_OK);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Kept in a field because SharedPreferences holds registered listeners only weakly, and a
		// listener with no other reference could stop receiving changes.
		this.listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				try {
					// The messenger may still be null before the service attaches, so the
					// notification and history actions are skipped then.
					if ("status_notification_preference".equals(key)) {
						boolean value = sharedPreferences.getBoolean(key, true);
						if (!value) {
							Toast.makeText(ActivityPreferences.this,
								getString(R.string.disable_status_notification),
								Toast.LENGTH_LONG).show();
							if (messenger != null)
								messenger.getNotificationManager().clearStatusNotification();
						} else {
							if (messenger != null)
								messenger.getNotificationManager().setStatusNotification(messenger.getOwner());
						}
					} else if ("chat_history_enabled".equals(key)) {
						// Turning chat history off asks whether to delete all stored threads; the
						// setting stays off whichever button is pressed.
						boolean value = sharedPreferences.getBoolean(key, true);
						if (!value) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPreferences.this);
							builder.setTitle(getString(R.string.clear_chat_history));
							builder.setMessage(getString(R.string.sure_to_clear_all_chat_history));
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (messenger != null)
										messenger.getMessagesDatabase().deleteAllThreadTables();
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							AlertDialog ad = builder.create();
							ad.show();
						}
					} else if ("network_facebook".equals(key)) {
						// Switching the Facebook network signs the address book in or out; any
						// exception from these calls is caught below and printed.
						boolean value = sharedPreferences.getBoolean(key, true);
						if (value)
							messenger.getAddressBook().signInFacebook();
						if (!value)
							messenger.getAddressBook().signOutFacebook();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		this.prefs.registerOnSharedPreferenceChangeListener(this.listener);

		// Binding completes later, and onServiceAttached then supplies the messenger.
		this.binder = new MessengerServiceBinder(getApplicationContext(), this);
		this.binder.doBindService();

		addPreferencesFromResource(R.layout.activity_preferences);

		// Opens the account-linking page in a browser.
		Preference myPref = findPreference("network_link_facebook");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://profile.live.com/home/services/connect?appid=YOUR_APP_ID"));
				startActivity(linkIntent);
				return true;
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		if (("notification_led_color".equals(key))
						|| ("email_notification_led_color".equals(key))
						|| ("contact_notification_led_color".equals(key))) {
			// Seeds the picker with the stored colour, 0 when none is saved; super still handles
			// the click afterwards.
			int currentColor = prefs.getInt(key, 0);
			ColorModification colorListener = new ColorModification(key);
			ColorPickerDialog colorPicker = new ColorPickerDialog(this,
							colorListener,
							currentColor);
			colorPicker.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
			colorPicker.show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onDestroy() {
		// Unregisters and unbinds before the activity goes away, so no preference change or
		// service callback reaches a destroyed screen.
		this.prefs.unregisterOnSharedPreferenceChangeListener(this.listener);
		this.binder.doUnbindService();
		super.onDestroy();
	}

	/**
	 * Connection events are not used here; the messenger is taken from onServiceAttached instead.
	 */
	@Override
	public void onMessengerConnected(MsnMessenger messenger) {
	}

	@Override
	public void onMessengerDisconnected() {
	}

	/**
	 * Writes the picked colour under the preference key it was created for; commit saves
	 * synchronously.
	 */
	private class ColorModification implements ColorPickerDialog.OnColorChangedListener {
		private final String key;

		public ColorModification(String key) {
			this.key = key;
		}

		public void colorChanged(int color) {
			prefs.edit().putInt(this.key, color).commit();
		}
	}

	@Override
	public void onServiceAttached(MessengerService messengerService) {
		// A null service leaves the current messenger unchanged.
		if (messengerService != null)
			this.messenger = messengerService.getMessenger();
	}

	@Override
	public void onServiceDettached() {
		this.messenger = null;
	}
}
