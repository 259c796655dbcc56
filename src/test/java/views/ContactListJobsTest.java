/*
 * Drives the main screen's contact list through Robolectric while bob's account is signed in to
 * servers started for each test. Each job's result is checked by its toast and by the contact
 * state, both in bob's session and in fresh sign-ins. setUp starts the servers, signs bob in and
 * registers the service's binder before the activity is built; tearDown stops the servers. Each
 * test acts through addFromMenu or contextItem, answers any prompt with enterAndConfirm, then
 * waits on toast, so every step sees the UI state the previous one left.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import activities.MainActivity;
import fragments.ViewProfileFragment;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.impl.MsnMessenger;
import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;

/** Adding a contact from the main menu, and the contact list's context menu (details, web profile, block, delete), as bob. */
@RunWith(RobolectricTestRunner.class)
public class ContactListJobsTest {
	private StandInServers servers;
	private MessengerService service;
	private MsnMessenger bob;
	private MainActivity main;
	private ContactListFragment fragment;

	@Before
	public void setUp() throws Exception {
		// The servers must be running before signIn, which connects to them. JUnit runs the @After
		// method even when a test fails, so they are always stopped.
		servers = StandIn.start();
		service = StandIn.signIn("bob@test.local", "bob-pass", 0);
		// bob is the service's own messenger: the screens show this session, and every lookup of
		// bob's contacts below reads it.
		bob = service.getMessenger();
		Application app = RuntimeEnvironment.getApplication();
		// When MainActivity binds to MessengerService it receives this service's binder. The
		// binder is registered before the activity is built, so the binding made during setup()
		// already finds it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.onBind(new Intent()));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// fetches position 1 of main_pager. The cast throws if that page holds another fragment
		// type.
		fragment = (ContactListFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":1");
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(servers);
	}

	@Test
	public void addContactFromTheMenu() throws Exception {
		// A well-formed address is checked twice: by the success toast and by the new contact
		// appearing in bob's list.
		addFromMenu("carol@test.local");
		toast(R.string.contact_added);
		assertNotNull(StandIn.contact(bob, "carol@test.local"));

		// An address without an at sign is expected to fail. Only the failure toast is awaited,
		// and no contact lookup is made.
		addFromMenu("carol at test.local");
		toast(R.string.contact_not_added);
	}

	@Test
	public void renameAndViewTheContact() throws Exception {
		MsnMessenger alice = StandIn.other(service, "alice@test.local", "alice-pass");
		MsnContact contact = StandIn.contact(bob, "alice@test.local");
		// The context menu is used only after bob's entry for alice reports ONLINE.
		StandIn.waitFor("alice online", () -> contact.getStatus() == MsnUserStatus.ONLINE);

		contextItem(ContactListFragment.MENU_CONTACT_EDIT_CUSTOM_NAME, contact);
		enterAndConfirm("Ally");
		toast(R.string.contact_updated);
		assertEquals("Ally", contact.getFriendlyName());
		// A new sign-in of bob must show the custom name as well, so the name has to be held
		// beyond this session's contact object.
		assertEquals("Ally", StandIn.contact(StandIn.other(service, "bob@test.local", "bob-pass"), "alice@test.local").getFriendlyName());

		contextItem(ContactListFragment.MENU_CONTACT_VIEW, contact);
		// The details fragment appears only after a while, so its "viewProfile" tag is polled for
		// first. The id field is then polled, because the fields fill after the fragment exists.
		StandIn.waitFor("details shown", () -> main.getSupportFragmentManager().findFragmentByTag("viewProfile") != null);
		View details = ((ViewProfileFragment) main.getSupportFragmentManager().findFragmentByTag("viewProfile")).getView();
		StandIn.waitFor("details filled", () -> "alice@test.local".equals(((TextView) details.findViewById(R.id.textViewId)).getText().toString()));
		// The name field is expected to show the account's own name, not the "Ally" custom name
		// set above.
		assertEquals("Alice", ((TextView) details.findViewById(R.id.textViewName)).getText().toString());
		alice.logout();
	}

	@Test
	public void viewProfileOpensTheContactsProfileAddress() throws Exception {
		// The action is run on bob's stored contact without alice signing in. The ACTION_VIEW
		// intent it starts is read from the main activity's started activities rather than
		// launched.
		contextItem(ContactListFragment.MENU_CONTACT_VIEW_PROFILE, StandIn.contact(bob, "alice@test.local"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://profile.test.local/alice", browser.getDataString());
	}

	@Test
	public void blockUnblockAndDeleteTheContact() throws Exception {
		MsnMessenger alice = StandIn.other(service, "alice@test.local", "alice-pass");
		MsnMessenger bobElsewhere = StandIn.other(service, "bob@test.local", "bob-pass");
		MsnContact bobAtAlice = StandIn.contact(alice, "bob@test.local");
		MsnContact contact = StandIn.contact(bob, "alice@test.local");
		// getEndpointsCount above 1 means bob's second session is signed in, so the block can then
		// be seen reaching another endpoint of the same account.
		StandIn.waitFor("both online", () -> bobAtAlice.getStatus() == MsnUserStatus.ONLINE && bob.getOwner().getEndpointsCount() > 1);

		contextItem(ContactListFragment.MENU_CONTACT_BLOCK, contact);
		toast(R.string.contact_blocked);
		// Being blocked is checked as membership in MembersRole.HI; unblocking below expects that
		// membership removed again.
		assertTrue(contact.isInList(MembersRole.HI));
		// While alice is blocked, her entry for bob must drop to OFFLINE even though bob stays
		// signed in.
		StandIn.waitFor("alice sees bob offline", () -> bobAtAlice.getStatus() == MsnUserStatus.OFFLINE);
		StandIn.waitFor("bob's other endpoint learns it", () -> StandIn.contact(bobElsewhere, "alice@test.local").isInList(MembersRole.HI));

		contextItem(ContactListFragment.MENU_CONTACT_UNBLOCK, contact);
		toast(R.string.contact_unblocked);
		assertFalse(contact.isInList(MembersRole.HI));
		StandIn.waitFor("alice sees bob online", () -> bobAtAlice.getStatus() == MsnUserStatus.ONLINE);
		// The second session is signed out here; after the delete, a new sign-in checks the stored
		// list instead.
		bobElsewhere.logout();

		contextItem(ContactListFragment.MENU_CONTACT_DELETE, contact);
		// Delete asks for confirmation. The positive button of the most recent dialog is pressed,
		// so no other dialog may open between the menu item and this line.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast(R.string.contact_deleted);
		// A null from StandIn.contact means the contact is gone: here from bob's session, and
		// below from a fresh sign-in.
		assertNull(StandIn.contact(bob, "alice@test.local"));
		assertNull(StandIn.contact(StandIn.other(service, "bob@test.local", "bob-pass"), "alice@test.local"));
		alice.logout();
	}

	private void addFromMenu(String address) {
		// Only the item id matters here; the other ActionMenuItem arguments are zeros and an empty
		// title. The prompt this opens is answered next.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_add_contact, 0, 0, ""));
		enterAndConfirm(address);
	}

	/** Types into the prompt on screen and presses OK. */
	private static void enterAndConfirm(String text) {
		// Takes whichever dialog was shown last, so call this right after the action that opens
		// the prompt.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.edittext_input_prompt)).setText(text);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Picks an item of the context menu of the contact's row. */
	private void contextItem(int item, MsnContact contact) throws InterruptedException {
		// Every group is expanded first, since a collapsed group has no child rows and the
		// contact's row could not be found.
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contact_list_expandablelistview);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			list.expandGroup(i);
		// The row is matched by its tag being the contact object itself. The list fills
		// asynchronously, so the row is polled for.
		StandIn.waitFor("row of " + contact.getId(), () -> list.findViewWithTag(contact) != null);
		View row = list.findViewWithTag(contact);
		// The row's flat position is turned into the packed position that
		// ExpandableListContextMenuInfo carries; the id is 0.
		ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(row,
				list.getExpandableListPosition(list.getPositionForView(row)), 0);
		// An anonymous subclass returns the built info from getMenuInfo, the way a long-press
		// supplies it. The fragment reads the row and position from that info.
		fragment.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private void toast(int text) throws InterruptedException {
		// Polls until the latest toast's text equals the string resource, which also names the
		// wait. An earlier toast with the same text left from a previous step would end the wait
		// at once.
		StandIn.waitFor(main.getString(text), () -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}
}
