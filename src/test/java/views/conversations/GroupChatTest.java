/*
 * Checks group chat across three accounts: the service signs in as alice, and bob and carol sign
 * in beside it. alice opens a chat with bob and invites carol from the menu. The test waits until
 * all three sessions hold a multi-party thread, sends texts both ways, lists the members and
 * leaves. group finds a session's multi-party thread, listed turns a dialog adapter into user ids,
 * and received searches a session's group for a text.
 */
package views.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.actionbarsherlock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import activities.ActivityChat;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;

/** Group chat over the stand-in's multi-party commands: invite, see the members, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		servers = StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(servers);
	}

	private static ChatThread group(MsnMessenger messenger) {
		// Returns the first multi-party thread among the active ones, or null before any group
		// exists, which the waits below check for.
		for (ChatThread thread : messenger.getActiveChatThreads())
			if (thread.isMultiParty())
				return thread;
		return null;
	}

	private static List<String> listed(ListAdapter adapter) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((MsnUser) adapter.getItem(i)).getId());
		return ids;
	}

	private static boolean received(MsnMessenger messenger, String text) {
		ChatThread thread = group(messenger);
		// A session with no group, or a group with no stored messages, counts as not received;
		// only the last 20 items are searched.
		List<ChatItem> items = thread == null ? null : thread.getLastMessages(20);
		return items != null && items.stream().anyMatch(item -> item.getType() == ChatItem.TEXT && text.equals(item.toString()));
	}

	@Test
	public void anInvitedContactTurnsTheChatIntoAGroupThatEveryMemberSeesAndLeaves() throws Exception {
		MessengerService service = StandIn.signIn("alice@test.local", "alice-pass", 0);
		MsnMessenger alice = service.getMessenger();
		MsnMessenger bob = StandIn.other(service, "bob@test.local", "bob-pass");
		MsnMessenger carol = StandIn.other(service, "carol@test.local", "carol-pass");
		StandIn.waitFor("bob and carol online", () -> StandIn.contact(alice, "bob@test.local").getStatus() == MsnUserStatus.ONLINE
				&& StandIn.contact(alice, "carol@test.local").getStatus() == MsnUserStatus.ONLINE);
		ActivityChat chat = StandIn.chat(service, "bob@test.local");

		StandIn.menu(chat, R.id.menu_invite);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		// The invite dialog must list carol alone, bob being already in the chat.
		assertEquals(List.of("carol@test.local"), listed(invite.getListView().getAdapter()));
		shadowOf(invite).clickOnItem(0);
		// All three sessions must hold a group whose getContactsSize is 2, the two other members.
		StandIn.waitFor("bob and carol joined", () -> group(alice) != null && group(alice).getContactsSize() == 2
				&& group(bob) != null && group(bob).getContactsSize() == 2 && group(carol) != null && group(carol).getContactsSize() == 2);
		// The group is the chat's second page; its tab selects it.
		((RadioGroup) chat.findViewById(R.id.chatThreadGroup)).getChildAt(1).performClick();
		// After the tab click, alice's group thread must be the active one, so the send below goes
		// to the group and not to the chat with bob.
		assertTrue(group(alice).isActiveChatThread());

		EditText box = (EditText) chat.findViewById(R.id.edittext_message_body);
		box.setText("hello both");
		chat.findViewById(R.id.button_send_message).performClick();
		StandIn.waitFor("bob and carol got it", () -> received(bob, "hello both") && received(carol, "hello both"));
		group(carol).sendText("hi all");
		StandIn.waitFor("alice and bob got carol's", () -> received(alice, "hi all") && received(bob, "hi all"));

		StandIn.menu(chat, R.id.menu_view_group_chat_contacts);
		assertEquals(Set.of("bob@test.local", "carol@test.local"),
				new HashSet<String>(listed(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter())));

		// The thread is kept now because group(alice) can no longer find it after leaving.
		ChatThread left = group(alice);
		StandIn.menu(chat, R.id.menu_end_chat);
		// Idling runs the end-chat work posted to the main looper before the checks: the thread
		// must be gone and the pager left with one page.
		ShadowLooper.idleMainLooper();
		assertFalse(alice.getActiveChatThreads().contains(left));
		assertEquals(1, ((ViewPager) chat.findViewById(R.id.chats_viewpager)).getAdapter().getCount());
		// Once alice leaves, bob's and carol's groups each drop to one contact.
		StandIn.waitFor("bob and carol see alice leave", () -> group(bob).getContactsSize() == 1 && group(carol).getContactsSize() == 1);
		bob.logout();
		carol.logout();
		alice.logout();
	}
}
