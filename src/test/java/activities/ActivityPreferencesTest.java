/*
 * Tests the settings screen while a MessengerService is running and bound to it through
 * Robolectric. They cover storing the colour picked for the notification LED. They also cover
 * turning chat history off, which after confirmation must drop thread tables from the messages
 * database. setUp starts the service, registers its binder and builds the activity, and tearDown
 * destroys the service.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import messenger.core.chat.MessagesDbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import services.MessengerService;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesTest {

	private ServiceController<MessengerService> serviceController;
	private ActivityPreferences settings;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// The start intent carries an account, so the service has a messenger whose cache holds
		// the messages database.
		Intent start = new Intent(app, MessengerService.class).putExtra("start_reason", 1)
				.putExtra("user", "someone@example.com").putExtra("password", "secret");
		// create, then onStartCommand with flags 0 and start id 1.
		serviceController = Robolectric.buildService(MessengerService.class, start).create().startCommand(0, 1);
		// Makes the activity's bindService connect to this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
				serviceController.get().onBind(start));

		settings = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
		// Runs the queued service-connection callback so the screen is bound before any test acts.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		// Destroyed so that no service instance leaks into the next test.
		serviceController.destroy();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void pickedLedColourIsStoredUnderItsKey() {
		// Simulates tapping the LED colour preference, which opens the picker dialog.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("notification_led_color"));
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// The third swatch is picked. The expected value is read from its background, so no colour
		// is hard-coded.
		View swatch = swatches.getChildAt(2);
		swatch.performClick();

		int colour = ((ColorDrawable) swatch.getBackground()).getColor();
		assertEquals(colour, PreferenceManager.getDefaultSharedPreferences(settings).getInt("notification_led_color", 0));
		// Picking a swatch must also dismiss the picker.
		assertFalse(picker.isShowing());
	}

	@Test
	public void turningChatHistoryOffDeletesTheStoredHistory() {
		File dbFile = new File(serviceController.get().getMessenger().getCache().getInternalFilesDirectory(),
				MessagesDbAdapter.DATABASE_NAME);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A table with the cid_ prefix stands for one conversation thread.
		db.execSQL("CREATE TABLE cid_1234 (_id INTEGER PRIMARY KEY)");
		assertTrue(hasThreadTable(db));

		// commit() is synchronous. The test relies on this preference change alone raising the
		// confirmation dialog.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("chat_history_enabled", false).commit();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The same open connection is queried, so the check sees the drop made through the
		// messenger's own connection.
		assertFalse(hasThreadTable(db));
		db.close();
	}

	@Test
	public void deletingEveryThreadReportsSuccess() {
		SQLiteDatabase db = messagesDatabase();
		db.execSQL("CREATE TABLE cid_1234 (_id INTEGER PRIMARY KEY)");
		db.close();
		// The return value itself is asserted: true once every thread table is gone.
		assertTrue(serviceController.get().getMessenger().getMessagesDatabase().deleteAllThreadTables());
	}

	@Test
	public void turningChatHistoryOffDeletesTheThreadsOfContactsWithoutAnAddressBookId() {
		SQLiteDatabase db = messagesDatabase();
		db.execSQL("CREATE TABLE md5_0cc175b9c0f1b6a831c399e269772661 (_id INTEGER PRIMARY KEY)");

		PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("chat_history_enabled", false).commit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// In LIKE, _ matches any one character, so "md5_%" matches "md5" and one more character
		// followed by anything.
		assertFalse(hasThreadTable(db, "md5_%"));
		db.close();
	}

	private SQLiteDatabase messagesDatabase() {
		File dbFile = new File(serviceController.get().getMessenger().getCache().getInternalFilesDirectory(),
				MessagesDbAdapter.DATABASE_NAME);
		return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private static boolean hasThreadTable(SQLiteDatabase db) {
		return hasThreadTable(db, "cid_%");
	}

	private static boolean hasThreadTable(SQLiteDatabase db, String name) {
		// Lists table names from sqlite_master. The pattern is bound as a parameter rather than
		// spliced into the SQL.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE ?", new String[] { name });
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}
}
