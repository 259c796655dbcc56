/*
 * Runs chat jobs end to end. The app's service signs in as one account, a second account signs in
 * beside it, and each test drives ActivityChat or the main screen, then checks what the other side
 * or the message store holds. signIn must come first in every test: it sets service and other and
 * waits until each account sees the other online. openChatFromMain builds the main activity and
 * selects alice, then builds ActivityChat from the intent that selection started. messages, rows
 * and menu then read or drive that chat, and rows are compared as "type:text" strings.
 */
package views.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activities.ActivityChat;
import activities.MainActivity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatText;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;

/** Chat jobs between two accounts signed in to the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	private StandInServers servers;
	private MessengerService service;
	private MsnMessenger other;

	@Before
	public void setUp() throws Exception {
		servers = StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(servers);
	}

	/** The app signs in as the first account and binds its screens; the second account signs in beside it. */
	private void signIn(String app, String appPassword, String second, String secondPassword) throws Exception {
		// The app account is the one whose screens are driven; which account that is varies by
		// test, such as alice in the status test.
		service = StandIn.signIn(app, appPassword, 0);
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MessengerService.class), service.onBind(null));
		other = StandIn.other(service, second, secondPassword);
		// Each account must list the other as ONLINE before any test acts, so every chat starts
		// with both sides present.
		StandIn.waitFor("both online", () -> StandIn.contact(service.getMessenger(), second).getStatus() == MsnUserStatus.ONLINE
				&& StandIn.contact(other, app).getStatus() == MsnUserStatus.ONLINE);
	}

	/** Bob (the app) opens the chat with Alice from the main screen, as a contact row does. */
	private ActivityChat openChatFromMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onContactSelected(StandIn.contact(service.getMessenger(), "alice@test.local"));
		// Robolectric does not start the next activity itself: the intent the main activity
		// started is taken and used to build the chat screen.
		return Robolectric.buildActivity(ActivityChat.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static ListView messages(ActivityChat chat, ChatThread thread) {
		// Each thread's page in the view pager is tagged with its ChatThread, and the message list
		// is found under that page. If the page has not been created yet, findViewWithTag gives
		// null and this throws.
		return (ListView) ((ViewPager) chat.findViewById(R.id.chats_viewpager)).findViewWithTag(thread).findViewById(R.id.listview_chat);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ChatItem item = (ChatItem) list.getAdapter().getItem(i);
			// Non-text items keep only their type, so a received "hello bob" gives "0:hello bob"
			// and the nudge in the first test gives "1:".
			rows.add(item.getType() + ":" + (item.getType() == ChatItem.TEXT ? item.toString() : ""));
		}
		return rows;
	}

	private static void menu(ActivityChat chat, int id) {
		RoboMenu menu = new RoboMenu(chat);
		// What the window calls for the options panel (0).
		chat.onCreatePanelMenu(0, menu);
		// onPreparePanel sets which items are visible, so the first assertion checks the item is
		// offered. onMenuItemSelected must return true, meaning the activity handled it.
		chat.onPreparePanel(0, null, menu);
		assertTrue(menu.findItem(id).isVisible());
		assertTrue(chat.onMenuItemSelected(0, menu.findItem(id)));
	}

	@Test
	public void textTypingAndNudgeOfAliceReachBobsOpenChat() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		ActivityChat chat = openChatFromMain();
		ChatThread bobs = service.getMessenger().getChatThread(StandIn.contact(service.getMessenger(), "alice@test.local"));
		ChatThread alices = other.getChatThread(StandIn.contact(other, "bob@test.local"));

		alices.sendText("hello bob");
		// Rows are rebuilt from the adapter on every poll, so the wait ends as soon as the
		// received text reaches the open chat's list.
		StandIn.waitFor("the text", () -> rows(messages(chat, bobs)).contains("0:hello bob"));
		alices.sendTyping();
		StandIn.waitFor("typing", () -> bobs.isTyping(StandIn.contact(service.getMessenger(), "alice@test.local")));
		// The subtitle shows the typing icon (its pinned id) before the contact's id.
		StandIn.waitFor("typing shown", () -> ((Spanned) chat.getSupportActionBar().getSubtitle())
				.getSpans(0, 1, ImageSpan.class)[0].getSource().equals("2130837737"));
		alices.sendNudge();
		StandIn.waitFor("the nudge", () -> rows(messages(chat, bobs)).contains("1:"));
		// Two stored messages are the text and the nudge: the typing notice is shown but never
		// counted among them.
		assertEquals(2, bobs.getLastMessages(10).size());
	}

	@Test
	public void aliceChangingHerStatusInTheAppReachesBobsContactList() throws Exception {
		signIn("alice@test.local", "alice-pass", "bob@test.local", "bob-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Here the app is alice's account, so its main screen changes alice's status while the
		// second session, bob, watches for it.
		ListView statuses = (ListView) main.findViewById(R.id.listViewStatus);
		// The status rows are online, busy, away, hidden.
		statuses.performItemClick(statuses.getAdapter().getView(1, null, statuses), 1, 1);

		StandIn.waitFor("bob sees alice busy", () -> StandIn.contact(other, "alice@test.local").getStatus() == MsnUserStatus.BUSY);
	}

	@Test
	public void anEmoticonIsInsertedFromItsDialog() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		ActivityChat chat = openChatFromMain();
		EditText box = (EditText) chat.findViewById(R.id.edittext_message_body);
		box.setText("hi ");
		// The cursor is placed at the end of "hi ", so the emoticon must be inserted right after
		// it.
		box.setSelection(3);

		chat.findViewById(R.id.imagebutton_emoticon).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.gridview_emoticon);
		// A null view is passed for the click. Item 0's adapter value is what the box must gain,
		// and picking it must close the dialog.
		grid.performItemClick(null, 0, 0);

		assertEquals("hi " + grid.getAdapter().getItem(0), box.getText().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void emoticonCodesWithAQuoteShowAsImagesInASentRow() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		ActivityChat chat = openChatFromMain();
		ListView list = messages(chat, service.getMessenger().getChatThread(StandIn.contact(service.getMessenger(), "alice@test.local")));
		((EditText) chat.findViewById(R.id.edittext_message_body)).setText(":'( :'| ('.')");
		chat.findViewById(R.id.button_send_message).performClick();
		// The sent message appears in the app's own list as its single row.
		StandIn.waitFor("the sent row", () -> list.getAdapter().getCount() == 1);

		// The row is built fresh from the adapter so its text spans can be read.
		Spanned text = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_chat_message)).getText();
		List<String> images = new ArrayList<String>();
		for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class))
			images.add(image.getSource());
		assertEquals(List.of(":'(", ":'|", "('.')"), images);
	}

	@Test
	public void aReceivedAmpersandStaysTextAndItsEmoticonsShowAsImages() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		ActivityChat chat = openChatFromMain();
		ListView list = messages(chat, service.getMessenger().getChatThread(StandIn.contact(service.getMessenger(), "alice@test.local")));
		// Only "(&)" and "<o)" are codes in this text; the bare ampersand must stay plain text.
		other.getChatThread(StandIn.contact(other, "bob@test.local")).sendText("fish & chips (&) <o)");
		StandIn.waitFor("the received row", () -> list.getAdapter().getCount() == 1);

		Spanned text = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_chat_message)).getText();
		List<String> images = new ArrayList<String>();
		for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class))
			images.add(image.getSource());
		assertEquals(List.of("(&)", "<o)"), images);
		// Each image span's code is replaced in the text by one U+FFFC character, so both codes
		// become U+FFFC while "fish & chips " stays as it was.
		assertEquals("fish & chips \uFFFC \uFFFC", text.toString());
	}

	@Test
	public void theHistoryIsSavedToAFileAndCleared() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		ActivityChat chat = openChatFromMain();
		ChatThread bobs = service.getMessenger().getChatThread(StandIn.contact(service.getMessenger(), "alice@test.local"));
		EditText box = (EditText) chat.findViewById(R.id.edittext_message_body);
		box.setText("see you at noon");
		chat.findViewById(R.id.button_send_message).performClick();
		ChatThread alices = other.getChatThread(StandIn.contact(other, "bob@test.local"));
		// String.valueOf gives the list's toString, "[see you at noon]" for one item, so this
		// matches exactly one message with that text.
		StandIn.waitFor("alice gets it", () -> String.valueOf(alices.getLastMessages(10)).equals("[see you at noon]"));

		menu(chat, R.id.menu_save_chat_history);
		// Any toast ends this wait; its text is then expected to hold the saved file's path.
		StandIn.waitFor("the saved toast", () -> ShadowToast.getLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		// Everything from the first '/' of the toast text is taken as the file path; a text ending
		// in "/a/b.txt" yields /a/b.txt.
		File saved = new File(toast.substring(toast.indexOf('/')));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("see you at noon"));

		menu(chat, R.id.menu_clear_chat_history);
		// Clearing asks for confirmation. The positive button confirms it, and idling the main
		// looper lets the clear finish before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, messages(chat, bobs).getAdapter().getCount());
		// After clearing, the thread is expected to return null from getLastMessages rather than
		// an empty list.
		assertNull(bobs.getLastMessages(10));
	}

	@Test
	public void aMessageIsCopiedAndDeleted() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		ActivityChat chat = openChatFromMain();
		ChatThread bobs = service.getMessenger().getChatThread(StandIn.contact(service.getMessenger(), "alice@test.local"));
		other.getChatThread(StandIn.contact(other, "bob@test.local")).sendText("copy me");
		other.getChatThread(StandIn.contact(other, "bob@test.local")).sendText("keep me");
		ListView list = messages(chat, bobs);
		StandIn.waitFor("both texts", () -> list.getAdapter().getCount() == 2);

		// A long click on position 0 opens a dialog where, as the two checks show, item 0 copies
		// the message and item 1 deletes it; the clicked view is passed as null.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getText().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(List.of("0:keep me"), rows(list));
		// The deletion reaches the store too, leaving one message.
		assertEquals(1, bobs.getLastMessages(10).size());
	}

	@Test
	public void olderMessagesLoadFromTheLoadMessagesRow() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		MsnMessenger bob = service.getMessenger();
		MsnContact alice = StandIn.contact(bob, "alice@test.local");
		// Sixty messages from yesterday: a page holds fifty.
		long yesterday = System.currentTimeMillis() - 86400000L;
		// Timestamps of yesterday plus i milliseconds keep "old 0" the oldest. The messages are
		// written straight to the messages database before the chat opens, so they arrive only as
		// history.
		for (int i = 0; i < 60; i++)
			bob.getMessagesDatabase().addChatItem(bob.getChatThread(alice), new ChatText(yesterday + i, alice, bob.getOwner(), "old " + i));
		ActivityChat chat = openChatFromMain();
		ListView list = messages(chat, bob.getChatThread(alice));
		StandIn.waitFor("the first page", () -> list.getAdapter().getCount() > 0);
		// With more stored than one page, row 0 is a LOAD_MESSAGES item and "old 0" is not shown
		// yet.
		assertEquals(ChatItem.LOAD_MESSAGES, ((ChatItem) list.getAdapter().getItem(0)).getType());
		assertFalse(rows(list).contains("0:old 0"));

		// Clicking a freshly built view of the load row loads the older page. Once "old 0" shows,
		// nothing older is left, so no load row may remain.
		list.getAdapter().getView(0, null, list).performClick();
		StandIn.waitFor("the older page", () -> rows(list).contains("0:old 0"));
		assertFalse(rows(list).contains(ChatItem.LOAD_MESSAGES + ":"));
	}

	@Test
	public void aRecycledLoadMessagesRowLoadsItsOwnPageAndGoes() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		// The bubble chat style is committed before the chat opens, so the list is drawn in that
		// style.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("chat_style", "bubble").commit();
		MsnMessenger bob = service.getMessenger();
		MsnContact alice = StandIn.contact(bob, "alice@test.local");
		long yesterday = System.currentTimeMillis() - 86400000L;
		// 110 messages at fifty a page make three pages: "old 60" to "old 109", then "old 10" to
		// "old 59", then "old 0" to "old 9".
		for (int i = 0; i < 110; i++)
			bob.getMessagesDatabase().addChatItem(bob.getChatThread(alice), new ChatText(yesterday + i, alice, bob.getOwner(), "old " + i));
		ActivityChat chat = openChatFromMain();
		ListView list = messages(chat, bob.getChatThread(alice));
		StandIn.waitFor("the first page", () -> list.getAdapter().getCount() > 0);
		// This view of the first load row is kept and passed back below as the recycled view.
		View row = list.getAdapter().getView(0, null, list);
		row.performClick();
		StandIn.waitFor("the second page", () -> rows(list).contains("0:old 10"));

		// The second page's load row, drawn into the first one's view as the list recycles it
		list.getAdapter().getView(0, row, list).performClick();
		// The reused view must act for the row now drawn into it: the third page with "old 0"
		// loads, and no load row remains.
		StandIn.waitFor("the third page", () -> rows(list).contains("0:old 0"));
		assertFalse(rows(list).contains(ChatItem.LOAD_MESSAGES + ":"));
	}

	@Test
	public void aMessageToAClosedChatPostsTheNotificationThatOpensIt() throws Exception {
		signIn("bob@test.local", "bob-pass", "alice@test.local", "alice-pass");
		other.getChatThread(StandIn.contact(other, "bob@test.local")).sendText("are you there?");
		// No chat screen is open at this point, so the incoming text is expected to post a
		// notification, polled for under id 2.
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIn.waitFor("the notification", () -> shadowOf(notifications).getNotification(2) != null);

		Notification notification = shadowOf(notifications).getNotification(2);
		// The PendingIntent's saved intent is the one a tap on the notification would start, so
		// ActivityChat is built from it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, open).setup().get();
		ChatThread bobs = service.getMessenger().getChatThread(StandIn.contact(service.getMessenger(), "alice@test.local"));
		// Opening from the notification must make bob's thread with alice the active one, showing
		// the received text as its only row.
		StandIn.waitFor("the chat selected", () -> bobs.isActiveChatThread());
		assertEquals(List.of("0:are you there?"), rows(messages(chat, bobs)));
	}
}
