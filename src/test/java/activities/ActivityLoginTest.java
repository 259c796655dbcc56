/*
 * Robolectric tests of the login screen on its own, with no service running. They cover input
 * checks shown as toasts, the dependency between checkboxes, menu navigation, deleting a saved
 * account and clearing the cache. setUp builds a fresh, visible activity for each test, so no
 * state carries over between tests.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import database.DbAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import support.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	private ActivityLogin login;

	@Before
	public void setUp() {
		// setup() runs create through visible, so every view that the tests look up exists.
		login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
	}

	private void signIn(String user, String password) {
		((EditText) login.findViewById(R.id.edittext_user_login)).setText(user);
		((EditText) login.findViewById(R.id.edittext_user_password)).setText(password);
		// Only fills the two fields and clicks. What happens next is left for each test to check.
		login.findViewById(R.id.button_sign_in).performClick();
	}

	private void selectMenu(int id) {
		// Only the item id is meaningful. onOptionsItemSelected dispatches on it.
		login.onOptionsItemSelected(new ActionMenuItem(login, 0, id, 0, 0, ""));
	}

	@Test
	public void refusesInvalidAddress() {
		signIn("not-an-address", "secret");

		assertEquals(login.getString(R.string.wrong_input_mail), ShadowToast.getTextOfLatestToast());
		// No started activity shows the click stopped at input checking and never reached sign-in.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusesEmptyPassword() {
		signIn("someone@example.com", "");

		assertEquals(login.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signInAutomaticallyIsOfferedOnlyWithTheRememberedPassword() {
		View automatically = login.findViewById(R.id.checkbox_signin_automatically);
		// Off by default, and enabled only once remember-password is checked.
		assertFalse(automatically.isEnabled());

		((CheckBox) login.findViewById(R.id.checkbox_remember_password)).setChecked(true);
		assertTrue(automatically.isEnabled());
	}

	@Test
	public void menuOpensAboutAndConnectionSettings() {
		selectMenu(R.id.menu_info);
		assertEquals(InfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		selectMenu(R.id.menu_proxy);
		assertEquals(ActivityConnectionPreferences.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingASavedAccountTypedWithCapitalsDeletesItsFolder() throws Exception {
		DbAdapter db = new DbAdapter(login).open();
		db.createUser("Someone@example.com", null, 0);
		db.close();
		// The saved user has capitals but the folder is lower-case. Passing shows the address is
		// lower-cased when it is mapped to its folder.
		File account = new File(new File(login.getFilesDir(), "Accounts"), "someone@example.com");
		account.mkdirs();

		((EditText) login.findViewById(R.id.edittext_user_login)).setText("Someone@example.com");
		((CheckBox) login.findViewById(R.id.checkbox_remember_account)).setChecked(false);
		// Unchecking remember-account raises a confirmation, and the positive button starts the
		// deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits for the success toast rather than asserting at once, and only then checks
		// the folder.
		StandIn.waitFor("the deletion", () -> login.getString(R.string.user_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(account.exists());
	}

	@Test
	public void clearCacheDeletesTheCheckedAccountFolder() throws Exception {
		File account = new File(new File(login.getFilesDir(), "Accounts"), "someone@example.com");
		account.mkdirs();
		new File(account, "contacts.db").createNewFile();
		new File(account, "messages.db").createNewFile();

		selectMenu(R.id.menu_clear_cache);
		// The first dialog's first entry opens a second list dialog. That dialog is fetched again
		// before its entries are clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(items).clickOnItem(0);
		shadowOf(items).clickOnItem(1);
		items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted main-thread work so the deletion and its toast finish before the
		// asserts.
		ShadowLooper.idleMainLooper();

		assertFalse(account.exists());
		assertEquals(login.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
	}
}
