/*
 * Exercises the owner status page, pager position 0, checking that changes made there reach the
 * foreground notification, the account's other sessions, its contacts and later sign-ins. setUp
 * only starts the servers; each test first calls open with its own account, which fills service,
 * main and page for the helpers. picked, pick and shows read and drive status rows, and rename
 * drives the name dialog. Every effect that crosses sessions is awaited with StandIn.waitFor,
 * since it arrives asynchronously.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import constants.Status;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import activities.MainActivity;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.owner.MsnPrivateEndpointData;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.impl.MsnMessenger;
import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;

/** The owner's own profile from the status page: status, name and message, picture, Facebook network. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	private StandInServers servers;
	private MessengerService service;
	private MainActivity main;
	private OwnerStatusFragment page;

	@Before
	public void setUp() throws Exception {
		servers = StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(servers);
	}

	private void open(String user, String password) throws InterruptedException {
		// Must run first in each test, because the helpers read service, main and page. The binder
		// is registered before the activity is built so the activity binds to this service.
		service = StandIn.signIn(user, password, 0);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.onBind(new Intent()));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		page = (OwnerStatusFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
	}

	/** A status row shows as picked: blue text with the check mark. */
	private static boolean picked(ListView statuses, int status) {
		// Only the exact colour rgb(12, 125, 182) counts as picked. The row is built fresh from
		// the adapter with no convertView, so this reads the adapter's current state rather than
		// the on-screen row.
		return ((TextView) statuses.getAdapter().getView(status, null, statuses)).getCurrentTextColor() == Color.rgb(12, 125, 182);
	}

	private static void pick(ListView statuses, int status) {
		// The Status constant serves as both position and id, so this assumes the adapter lists
		// each status at the position equal to its Status value.
		statuses.performItemClick(statuses.getAdapter().getView(status, null, statuses), status, status);
	}

	private boolean shows(int status, String colour) {
		// All three must hold together: the row is picked, the status bar background has the given
		// colour, and the title of the service's last foreground notification is the fixed prefix,
		// a dash and the status's string.
		return picked((ListView) page.getView().findViewById(R.id.listViewStatus), status)
				&& ((ColorDrawable) page.getView().findViewById(R.id.linear_user_status).getBackground()).getColor() == Color.parseColor(colour)
				&& ("Talkdroid - " + main.getString(Status.getStatusResourceString(status))).equals(
						String.valueOf(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle()));
	}

	@Test
	public void statusFromThePageAndTheDialogShowsEverywhere() throws Exception {
		open("dave@test.local", "dave-pass");
		MsnMessenger elsewhere = StandIn.other(service, "dave@test.local", "dave-pass");
		ListView statuses = (ListView) page.getView().findViewById(R.id.listViewStatus);
		// Six rows are four status rows plus one row per session, two sessions here. Rows 4 and 5
		// are read as endpoint data further down.
		StandIn.waitFor("both sessions listed", () -> statuses.getAdapter().getCount() == 6);
		pick(statuses, Status.BUSY);
		// BUSY must show with the #ff4444 background.
		StandIn.waitFor("busy shown", () -> shows(Status.BUSY, "#ff4444"));

		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menu_change_status, 0, 0, ""));
		// The dialog fragment's view exists only after it is shown, so both the tag and its view
		// are polled.
		StandIn.waitFor("status dialog", () -> main.getSupportFragmentManager().findFragmentByTag("changeStatus") != null
				&& main.getSupportFragmentManager().findFragmentByTag("changeStatus").getView() != null);
		View dialog = main.getSupportFragmentManager().findFragmentByTag("changeStatus").getView();
		ListView dialogStatuses = (ListView) dialog.findViewById(R.id.listViewStatus);
		pick(dialogStatuses, Status.HIDE);
		// Appear-offline must show on the page and in the dialog list alike, and disables the
		// Facebook check box in both places.
		StandIn.waitFor("appear offline shown", () -> shows(Status.HIDE, "#999999") && picked(dialogStatuses, Status.HIDE)
				&& !page.getView().findViewById(R.id.checkBoxFacebook).isEnabled() && !dialog.findViewById(R.id.checkBoxFacebook).isEnabled());
		pick(dialogStatuses, Status.ONLINE);
		// Going back to ONLINE re-enables the page's check box.
		StandIn.waitFor("available shown", () -> shows(Status.ONLINE, "#99cc00") && page.getView().findViewById(R.id.checkBoxFacebook).isEnabled());
		// Status changes must leave the two session rows in place.
		assertEquals(6, statuses.getAdapter().getCount());

		// The other session's row signs that session out.
		int other = service.getMessenger().getMachineGUID().equals(((MsnPrivateEndpointData) statuses.getAdapter().getItem(4)).getGUID()) ? 5 : 4;
		pick(statuses, other);
		// The list drops to 5 rows as the signed-out session leaves it.
		StandIn.waitFor("the other session signed out", () -> statuses.getAdapter().getCount() == 5
				&& !elsewhere.isInState(MsnMessenger.MessengerStatus.SIGNED_IN));
	}

	/** The name dialog from the status page, both fields typed and accepted. */
	private void rename(String displayName, String personalMessage) throws InterruptedException {
		// Clicking the status bar opens the dialog tagged "name".
		page.getView().findViewById(R.id.linear_user_status).performClick();
		StandIn.waitFor("name dialog", () -> main.getSupportFragmentManager().findFragmentByTag("name") != null
				&& main.getSupportFragmentManager().findFragmentByTag("name").getView() != null);
		View dialog = main.getSupportFragmentManager().findFragmentByTag("name").getView();
		EditText name = (EditText) dialog.findViewById(R.id.edittext_user_display_name);
		// The name field fills from the owner after the dialog opens. Waiting for "Bob" also means
		// this helper assumes the owner's current name is Bob when called.
		StandIn.waitFor("dialog filled", () -> "Bob".equals(name.getText().toString()));
		name.setText(displayName);
		((EditText) dialog.findViewById(R.id.edittext_user_personal_message)).setText(personalMessage);
		dialog.findViewById(R.id.button_name_accept).performClick();
		// Runs the main looper's pending tasks so the work posted by the accept click finishes
		// before returning.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void nameAndPersonalMessageReachAContactAndTheNextSignIn() throws Exception {
		open("bob@test.local", "bob-pass");
		MsnMessenger alice = StandIn.other(service, "alice@test.local", "alice-pass");
		MsnContact bobAtAlice = StandIn.contact(alice, "bob@test.local");
		// Counts ownerPrivateEndPointDataChanged events on the app's session; the first wait uses
		// this count as the server's echo of the first change.
		AtomicInteger echoes = new AtomicInteger();
		service.getMessenger().getEventDispatcher().addContactListListener(new MsnContactListAdapter() {
			@Override
			public void ownerPrivateEndPointDataChanged(MsnMessenger messenger) {
				echoes.incrementAndGet();
			}
		});
		// One change at a time: with no network delay, the server's echo of a first change can land
		// between a second change and its roaming update, which reads the owner on its own thread.
		rename("Bob", "gone fishing");
		// The second rename starts only when alice sees the message and at least one echo has
		// arrived.
		StandIn.waitFor("alice sees the message, bob its echo", () -> "gone fishing".equals(bobAtAlice.getPersonalMessage()) && echoes.get() > 0);
		// The message is typed again unchanged, so only the name differs from the stored state.
		rename("Bobby", "gone fishing");

		StandIn.waitFor("alice sees the name", () -> "Bobby".equals(bobAtAlice.getName()));
		// A new sign-in reads the name and message from the server, so both must have been stored
		// there.
		MsnMessenger again = StandIn.other(service, "bob@test.local", "bob-pass");
		assertEquals("Bobby", again.getOwner().getDisplayName());
		assertEquals("gone fishing", again.getOwner().getPersonalMessage());
		alice.logout();
	}

	@Test
	public void pictureFromTheCameraReachesAContactAndTheNextSignIn() throws Exception {
		open("bob@test.local", "bob-pass");
		MsnMessenger alice = StandIn.other(service, "alice@test.local", "alice-pass");
		// A 120 by 100 bitmap filled blue is passed under the "data" extra, the extra in which a
		// camera result intent carries its thumbnail.
		Bitmap photo = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		page.onActivityResult(OwnerStatusFragment.ACTIVITY_TAKE_PICTURE, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		MsnMessenger bob = service.getMessenger();
		StandIn.waitFor("picture changed", () -> bob.getOwner().getDisplayPicture() != null);
		// The picture is compared by its image hash: in alice's view of bob, and in a new sign-in.
		String hash = bob.getOwner().getDisplayPicture().getImageHash();
		MsnContact bobAtAlice = StandIn.contact(alice, "bob@test.local");
		StandIn.waitFor("alice sees the picture", () -> bobAtAlice.getDisplayPicture() != null && hash.equals(bobAtAlice.getDisplayPicture().getImageHash()));
		MsnMessenger again = StandIn.other(service, "bob@test.local", "bob-pass");
		assertEquals(hash, again.getOwner().getDisplayPicture().getImageHash());
		alice.logout();
	}

	@Test
	public void facebookNetworkFollowsTheCheckBox() throws Exception {
		open("dave@test.local", "dave-pass");
		FacebookGroup facebook = service.getMessenger().getAddressBook().getContactList().getFacebookGroup();
		// The Facebook group must be signed in before the first click, so that the click turns it
		// off.
		StandIn.waitFor("signed in to Facebook", () -> facebook.isSignedIn());
		CheckBox box = (CheckBox) page.getView().findViewById(R.id.checkBoxFacebook);
		box.performClick();
		StandIn.waitFor("signed out of Facebook", () -> !facebook.isSignedIn());
		// Unticking also stores false under "network_facebook". The read's default of true makes a
		// missing key fail this assertion.
		assertFalse(service.getMessenger().getPreferences().getBoolean("network_facebook", true));
		box.performClick();
		StandIn.waitFor("signed in again", () -> facebook.isSignedIn());
	}
}
