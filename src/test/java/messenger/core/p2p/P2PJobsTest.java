/*
 * Signs two accounts in against servers started by StandIn and drives the real activities under
 * Robolectric to check display-picture fetches, file transfers and P2P control messages. setUp
 * starts the servers and tearDown stops them, so every test signs in fresh. signInOnTwoDevices
 * gives each account its own MessengerService and waits until each sees the other online. lastRow,
 * send, text and button read and operate the chat UI as a user would. StandIn.waitFor waits for a
 * named condition, since the transfers finish asynchronously.
 */
package messenger.core.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.actionbarsherlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import activities.ActivityChat;
import activities.FileChooserActivity;
import activities.MainActivity;
import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.apps.object.ObjectTransfer;
import messenger.core.p2p.msg.MsnP2PBye;
import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;

/** Display pictures and file transfers over P2P inside SDG between two accounts on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class P2PJobsTest {
	/**
	 * The application context, used for the external files directory and for registering the
	 * service binding MainActivity needs.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServers servers;
	private MessengerService bobs;
	private MessengerService alices;
	private MsnMessenger bob;
	private MsnMessenger alice;

	@Before
	public void setUp() throws Exception {
		servers = StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(servers);
	}

	private void signInOnTwoDevices() throws Exception {
		bobs = StandIn.device("bob@test.local", "bob-pass");
		alices = StandIn.device("alice@test.local", "alice-pass");
		bob = bobs.getMessenger();
		alice = alices.getMessenger();
		// Waiting in both directions means neither side starts a transfer before it sees the other
		// online.
		StandIn.waitFor("both online", () -> StandIn.contact(alice, "bob@test.local").getStatus() == MsnUserStatus.ONLINE
				&& StandIn.contact(bob, "alice@test.local").getStatus() == MsnUserStatus.ONLINE);
	}

	/** The view of the chat's last row of a type, drawn by the chat's own adapter. */
	private static View lastRow(ActivityChat chat, MsnMessenger messenger, String contactId, int type) {
		// The row is found through the thread's page in the view pager, which is tagged with its
		// ChatThread.
		ChatThread thread = messenger.getChatThread(StandIn.contact(messenger, contactId));
		ListView list = (ListView) ((ViewPager) chat.findViewById(R.id.chats_viewpager)).findViewWithTag(thread).findViewById(R.id.listview_chat);
		// The scan runs backwards, so the newest row of the type is returned, or null when there
		// is none.
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--)
			if (((ChatItem) list.getAdapter().getItem(i)).getType() == type)
				return list.getAdapter().getView(i, null, list);
		return null;
	}

	/** A file sent from the chat menu, picked in the file chooser. */
	private static void send(ActivityChat chat, File file) {
		// The send menu opens a dialog whose first item starts the file chooser for a result.
		StandIn.menu(chat, R.id.menu_send);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick.intent).setup().get();
		ListView files = (ListView) chooser.findViewById(R.id.fileListView);
		// The leading slash is dropped, then each path segment is clicked in turn from the root
		// down to the file itself; clicking the file must finish the chooser.
		for (String name : file.getAbsolutePath().substring(1).split("/")) {
			int position = 0;
			while (!((File) files.getAdapter().getItem(position)).getName().equals(name))
				position++;
			files.performItemClick(null, position, position);
		}
		assertTrue(chooser.isFinishing());
		// The chooser's result is handed back to the chat as its activity result, which starts the
		// send.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.textViewDownload)).getText().toString();
	}

	private static String button(View row, int id) {
		Button button = (Button) row.findViewById(id);
		// A hidden button reads as null, so callers can assert both its text and its absence.
		return button.getVisibility() == View.VISIBLE ? button.getText().toString() : null;
	}

	@Test
	public void aContactsPictureIsFetchedFromItsClientCachedAndShown() throws Exception {
		// Only bob's side runs a MessengerService here; alice is a messenger obtained through
		// StandIn.other.
		MessengerService service = StandIn.signIn("bob@test.local", "bob-pass", 0);
		bob = service.getMessenger();
		alice = StandIn.other(service, "alice@test.local", "alice-pass");
		// A 96x96 red PNG gives known bytes to compare the cached tile against.
		Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		alice.getOwner().changeDisplayPicture(png.toByteArray());
		MsnContact aliceAtBob = StandIn.contact(bob, "alice@test.local");
		// The picture must be announced before its hash can be read below.
		StandIn.waitFor("alice's picture announced", () -> aliceAtBob.getDisplayPicture() != null);

		// Registers the running service's binder so that MainActivity's bindService connects to
		// it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contact_list_expandablelistview);
		// Expanding the first group lays out the contact rows checked below.
		list.expandGroup(0);
		String hash = aliceAtBob.getDisplayPicture().getImageHash();
		StandIn.waitFor("the tile cached", () -> bob.getCache().loadTile(hash) != null);
		// The cached tile equals the PNG byte for byte, so the picture arrived whole.
		assertArrayEquals(png.toByteArray(), bob.getCache().loadTile(hash));
		StandIn.waitFor("the contact row shows it", () -> {
			View row = list.findViewWithTag(aliceAtBob);
			return row != null && ((QuickContactBadge) row.findViewById(R.id.row_friend_quickContact)).getDrawable() instanceof BitmapDrawable;
		});

		ActivityChat chat = StandIn.chat(service, "alice@test.local");
		// A text from alice makes a TEXT row in bob's chat, whose badge must also show the cached
		// picture.
		alice.getChatThread(StandIn.contact(alice, "bob@test.local")).sendText("see my picture");
		StandIn.waitFor("the text", () -> lastRow(chat, bob, "alice@test.local", ChatItem.TEXT) != null);
		assertTrue(((QuickContactBadge) lastRow(chat, bob, "alice@test.local", ChatItem.TEXT).findViewById(R.id.row_chat_quickContact))
				.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aPickedFileIsAcceptedInTheChatRowArrivesWholeAndOpens() throws Exception {
		signInOnTwoDevices();
		// A fixed seed gives the same bytes on every run; the transfer has to last long enough for
		// progress between 0 and max to be seen.
		byte[] bytes = new byte[300000];
		new Random(1).nextBytes(bytes);
		File file = new File(app.getExternalFilesDir(null), "holiday.bin");
		Files.write(file.toPath(), bytes);
		ActivityChat bobsChat = StandIn.chat(bobs, "alice@test.local");
		ActivityChat alicesChat = StandIn.chat(alices, "bob@test.local");

		send(alicesChat, file);
		// Right after sending, the sender's row shows the waiting text until the receiver answers.
		assertEquals(alicesChat.getString(R.string.waiting_response), text(lastRow(alicesChat, alice, "bob@test.local", ChatItem.FILE)));

		StandIn.waitFor("the invitation", () -> lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE) != null);
		View invited = lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE);
		assertEquals(bobsChat.getString(R.string.accept), button(invited, R.id.buttonAccept));
		assertEquals(bobsChat.getString(R.string.decline), button(invited, R.id.buttonDeny));
		assertEquals("holiday.bin", ((TextView) invited.findViewById(R.id.textViewFileName)).getText().toString());
		invited.findViewById(R.id.buttonAccept).performClick();
		StandIn.waitFor("progress shown", () -> {
			ProgressBar bar = (ProgressBar) lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE).findViewById(R.id.progressBarDownload);
			return bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && bar.getProgress() < bar.getMax();
		});
		// The Accept button is reused: once the transfer is done it reads Open.
		StandIn.waitFor("the transfer done", () -> bobsChat.getString(R.string.open)
				.equals(button(lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE), R.id.buttonAccept)));

		// Clicking Open starts an ACTION_VIEW intent whose data path points at the received file.
		lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE).findViewById(R.id.buttonAccept).performClick();
		Intent view = shadowOf(bobsChat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The received file must equal the sent bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
		assertEquals(alicesChat.getString(R.string.transfer_completed), text(lastRow(alicesChat, alice, "bob@test.local", ChatItem.FILE)));
	}

	@Test
	public void theReceiverDeclinesAndTheSenderCancels() throws Exception {
		signInOnTwoDevices();
		File file = new File(app.getExternalFilesDir(null), "notes.txt");
		Files.write(file.toPath(), "notes".getBytes());
		ActivityChat bobsChat = StandIn.chat(bobs, "alice@test.local");
		ActivityChat alicesChat = StandIn.chat(alices, "bob@test.local");
		// Both sides show this same text, whether the receiver declined or the sender cancelled.
		String cancelled = bobsChat.getString(R.string.transfer_cancelled);

		send(alicesChat, file);
		StandIn.waitFor("the invitation", () -> lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE) != null);
		lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE).findViewById(R.id.buttonDeny).performClick();
		StandIn.waitFor("declined at alice", () -> cancelled.equals(text(lastRow(alicesChat, alice, "bob@test.local", ChatItem.FILE))));
		assertEquals(cancelled, text(lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE)));

		send(alicesChat, file);
		View sent = lastRow(alicesChat, alice, "bob@test.local", ChatItem.FILE);
		// While the invitation waits, the sender's Deny button reads Cancel.
		assertEquals(alicesChat.getString(R.string.cancel), button(sent, R.id.buttonDeny));
		// Two messages in bob's thread and a visible Accept show that the second invitation's row
		// is the last one and still open, so the cancel below hits a pending invitation.
		StandIn.waitFor("the second invitation", () -> bob.getChatThread(StandIn.contact(bob, "alice@test.local")).getLastMessages(10).size() == 2
				&& button(lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE), R.id.buttonAccept) != null);
		sent.findViewById(R.id.buttonDeny).performClick();
		StandIn.waitFor("cancelled at bob", () -> cancelled.equals(text(lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE))));
		// After the sender cancels, the receiver's row no longer offers Accept.
		assertNull(button(lastRow(bobsChat, bob, "alice@test.local", ChatItem.FILE), R.id.buttonAccept));
		assertEquals(cancelled, text(lastRow(alicesChat, alice, "bob@test.local", ChatItem.FILE)));
	}

	/** A wink is asked for with an application id that bob's client does not serve: bob declines and alice's request ends. */
	@Test
	public void aRequestOfAnUnservedApplicationIsDeclined() throws Exception {
		signInOnTwoDevices();
		// Type 8 makes the request go out under an application id that bob's client does not
		// serve.
		MsnObject wink = MsnObject.getInstance("bob@test.local", "wink".getBytes());
		wink.setType(8);
		ObjectTransfer request = alice.getP2PHandler().requestMsnObject(StandIn.contact(alice, "bob@test.local"), null, wink, null);
		// The request no longer running is the sign that bob's decline reached alice.
		StandIn.waitFor("bob's decline", () -> !request.isRunning());
	}

	/** An ACK handler given with a packet hears the peer's ACK of it. */
	@Test
	public void anAckHandlerHearsThePeersAck() throws Exception {
		signInOnTwoDevices();
		File file = new File(app.getExternalFilesDir(null), "notes.txt");
		Files.write(file.toPath(), "notes".getBytes());
		// sendFile opens a P2P session, and its call id is how bob's handler is checked for the
		// invitation.
		P2PSession session = alice.sendFile(StandIn.contact(alice, "bob@test.local"), file, null).getP2pSession();
		// Waiting until bob knows the session makes the BYE below belong to a session bob holds.
		StandIn.waitFor("the invitation", () -> bob.getP2PHandler().findSessionByCallId(session.getCallId()) != null);
		AtomicBoolean acked = new AtomicBoolean();
		// The handler given with send is called when bob acknowledges this packet; the
		// AtomicBoolean carries that out of the callback to the waiting test.
		session.getP2PBridge().send(new MsnP2PBye(session), new ACKHandler() {
			@Override
			public void onAckReceived() {
				acked.set(true);
			}
		});
		StandIn.waitFor("bob's ACK", acked::get);
	}
}
