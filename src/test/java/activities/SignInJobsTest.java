package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import constants.Status;

import database.DbAdapter;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.impl.MsnMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import preferences.ApplicationPreferences;

import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;
import views.ContactListFragment;

/** Sign-in, its failure and cancel, automatic sign-in and sign-out, through the screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	private StandInServers servers;
	private ServiceController<MessengerService> service;
	/**
	 * Set only by tests that need a second party. It stays null otherwise, which is why tearDown
	 * checks it.
	 */
	private MsnMessenger bob;

	@Before
	public void setUp() throws Exception {
		// The servers start before the service and, in tearDown, stop after it.
		servers = StandIn.start();
		service = StandIn.service();
	}

	@After
	public void tearDown() {
		if (bob != null)
			bob.logout();
		service.destroy();
		StandIn.stop(servers);
	}

	/** Types the account on the login screen and opens the sign-in screen it asks for. */
	private ActivitySignIn signInFrom(ActivityLogin login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.edittext_user_login)).setText(user);
		((EditText) login.findViewById(R.id.edittext_user_password)).setText(password);
		// The click only records the intent for the sign-in screen, which is built from it next.
		login.findViewById(R.id.button_sign_in).performClick();
		return signIn(shadowOf(login).getNextStartedActivity());
	}

	private ActivitySignIn signIn(Intent intent) throws Exception {
		// Created first. The service start is delivered before the rest of the lifecycle runs.
		ActivityController<ActivitySignIn> signIn = Robolectric.buildActivity(ActivitySignIn.class, intent).create();
		StandIn.deliverStart(service);
		// postCreate gets null because there is no saved state.
		return signIn.start().postCreate(null).resume().visible().get();
	}

	/** ActivityStart with alice saved for automatic sign-in. */
	private ActivityStart startWithSavedAccount() {
		// Saves alice both as the automatic account and as a user row with password and status, so
		// ActivityStart can go straight to sign-in.
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setSignInAutomatically("alice@test.local");
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createUser("alice@test.local", "alice-pass", Status.ONLINE);
		db.close();
		return Robolectric.buildActivity(ActivityStart.class).setup().get();
	}

	private static String started(Activity activity) {
		// getNextStartedActivity consumes the intent, so a second call returns the next one or
		// null.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signInShowsTheContactsWithPresenceAndSignOutLeaves() throws Exception {
		// bob signs in first, so alice's contact list can show him online.
		bob = StandIn.other(service.get(), "bob@test.local", "bob-pass");
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, shadowOf(start).getNextStartedActivity()).setup().get();
		ActivitySignIn signIn = signInFrom(login, "alice@test.local", "alice-pass");
		StandIn.waitFor("sign-in", signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

		// Hands the sign-in result back to the login screen, which then starts MainActivity.
		shadowOf(login).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		ContactListFragment page = (ContactListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.main_pager + ":1");
		ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.contact_list_expandablelistview);
		// Waits until both rows exist, since statusIcon returns 0 while a row is missing.
		StandIn.waitFor("contacts shown", () -> statusIcon(list, "carol@test.local") != 0 && statusIcon(list, "bob@test.local") != 0);
		assertEquals(R.drawable.presence_online, statusIcon(list, "bob@test.local"));
		assertEquals(R.drawable.presence_invisible, statusIcon(list, "carol@test.local"));

		// Waiting for online first makes the later change to offline a real change caused by the
		// sign-out.
		StandIn.waitFor("bob sees alice", () -> StandIn.contact(bob, "alice@test.local").getStatus() == MsnUserStatus.ONLINE);
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_sign_out, 0, 0, ""));
		StandIn.waitFor("bob sees alice leave", () -> StandIn.contact(bob, "alice@test.local").getStatus() == MsnUserStatus.OFFLINE);
		assertEquals(ActivityLogin.class.getName(), started(main));
	}

	/** The status icon of the contact's row in the contact list, 0 while the row is not there. */
	private static int statusIcon(ExpandableListView list, String id) {
		// Walks every group and child and uses the first row whose contact id matches. It also
		// checks that the row shows the contact's display name.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (id.equals(((MsnContact) adapter.getChild(g, c)).getId())) {
					// A fresh row is built with a null convertView, so nothing recycled affects
					// the result.
					View row = adapter.getChildView(g, c, false, null, list);
					assertEquals(((MsnContact) adapter.getChild(g, c)).getDisplayName(),
							((TextView) row.findViewById(R.id.row_friend_name)).getText().toString());
					// getCreatedFromResId gives the drawable resource the icon was loaded from.
					return shadowOf(((ImageView) row.findViewById(R.id.row_frind_status)).getDrawable()).getCreatedFromResId();
				}
		return 0;
	}

	@Test
	public void wrongPasswordEndsOnTheLoginScreenWithTheMessage() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		ActivitySignIn signIn = signInFrom(login, "carol@test.local", "wrong");
		StandIn.waitFor("sign-in failure", signIn::isFinishing);

		// On failure the result is canceled, the error toast is shown and the service is stopped.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
		assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
		assertEquals(MessengerService.class.getName(), shadowOf(signIn).getNextStoppedService().getComponent().getClassName());
		shadowOf(login).receiveResult(signIn.getIntent(), Activity.RESULT_CANCELED, null);
		// The login screen starts nothing and stays open.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedAccountSignsInAutomatically() throws Exception {
		ActivityStart start = startWithSavedAccount();
		ActivitySignIn signIn = signIn(shadowOf(start).getNextStartedActivity());
		StandIn.waitFor("sign-in", signIn::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("alice@test.local", service.get().getMessenger().getOwner().getId());
		shadowOf(start).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
		assertEquals(MainActivity.class.getName(), started(start));
	}

	@Test
	public void cancelledSignInStopsAndReturnsToTheLoginScreen() throws Exception {
		ActivityStart start = startWithSavedAccount();
		ActivitySignIn signIn = signIn(shadowOf(start).getNextStartedActivity());
		// Waits for a session so that the back press cancels a sign-in already in progress.
		StandIn.waitFor("sign-in started", () -> service.get().getMessenger().getSession() != null);
		signIn.onBackPressed();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
		assertEquals(MessengerService.class.getName(), shadowOf(signIn).getNextStoppedService().getComponent().getClassName());
		// Cancelling also leaves the session unavailable.
		assertFalse(service.get().getMessenger().getSession().isAvailable());
		shadowOf(start).receiveResult(signIn.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(ActivityLogin.class.getName(), started(start));
	}

	@Test
	public void anUnknownSignInErrorKeepsTheScreenUntilTheReportDialogIsAnswered() throws Exception {
		ActivitySignIn signIn = signIn(shadowOf(startWithSavedAccount()).getNextStartedActivity());
		StandIn.waitFor("sign-in started", () -> service.get().getMessenger().getSession() != null);
		// Raises an exception through the messenger's event dispatcher. Idling the looper lets the
		// report dialog appear.
		service.get().getMessenger().getEventDispatcher().fireExceptionCaught(new IllegalStateException("unexpected"));
		ShadowLooper.idleMainLooper();

		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(report.isShowing());
		// The screen stays open while the dialog waits for an answer.
		assertFalse(signIn.isFinishing());
		// Only answering the dialog closes the screen with RESULT_CANCELED.
		report.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
	}

	@Test
	public void aContactListProblemEndsOnTheLoginScreenWithTheMessage() throws Exception {
		ActivitySignIn signIn = signIn(shadowOf(startWithSavedAccount()).getNextStartedActivity());
		StandIn.waitFor("sign-in started", () -> service.get().getMessenger().getSession() != null);
		// A contact-list problem during sign-in closes the screen and shows its own toast.
		service.get().getMessenger().getEventDispatcher().fireSignInContactListProblem();
		StandIn.waitFor("sign-in closed", signIn::isFinishing);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
		assertEquals(signIn.getString(R.string.error_with_contact_list), ShadowToast.getTextOfLatestToast());
	}
}
