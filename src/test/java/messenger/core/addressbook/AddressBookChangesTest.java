package messenger.core.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.contacts.MsnContactList;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.MembershipList;
import messenger.core.impl.MsnMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import services.MessengerService;
import stubs.StandInServers;
import support.StandIn;

/** Contact requests and groups, as a caller of the core makes them. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookChangesTest {
	private StandInServers servers;
	private MessengerService service;

	@Before
	public void setUp() throws Exception {
		servers = StandIn.start();
		service = StandIn.signIn("bob@test.local", "bob-pass", 0);
	}

	@After
	public void tearDown() throws Exception {
		service.getMessenger().logout();
		servers.close();
	}

	/** carol adds bob; bob's membership syncs on the server's word and holds her request. */
	private MembershipList requestFromCarol() throws InterruptedException {
		MsnMessenger carol = StandIn.other(service, "carol@test.local", "carol-pass");
		assertTrue(carol.getAddressBook().getContactList().addFriend("bob@test.local", null));
		MembershipList bobs = service.getMessenger().getAddressBook().getMembershipList();
		StandIn.waitFor("carol's request", () -> bobs.hasPendingMembers());
		assertEquals("carol@test.local", bobs.getPendingRequest().get(0).getMemberId());
		return bobs;
	}

	@Test
	public void acceptingARequestAddsTheContactOnBothSides() throws Exception {
		MembershipList bobs = requestFromCarol();
		MsnContactList list = service.getMessenger().getAddressBook().getContactList();
		assertTrue(list.acceptContactInvitation(bobs.getPendingRequest().get(0)));
		assertEquals(0, bobs.getPendingMembers());
		StandIn.waitFor("carol online for bob", () -> StandIn.contact(service.getMessenger(), "carol@test.local").getStatus() == MsnUserStatus.ONLINE);

		MsnMessenger again = StandIn.other(service, "bob@test.local", "bob-pass");
		assertNotNull(StandIn.contact(again, "carol@test.local"));
		assertEquals(0, again.getAddressBook().getMembershipList().getPendingMembers());
	}

	@Test
	public void aDeclinedRequestStaysDeclinedAtTheNextSignIn() throws Exception {
		MembershipList bobs = requestFromCarol();
		assertTrue(service.getMessenger().getAddressBook().getContactList().declineContactInvitation(bobs.getPendingRequest().get(0)));
		assertEquals(0, bobs.getPendingMembers());

		MsnMessenger again = StandIn.other(service, "bob@test.local", "bob-pass");
		assertEquals(0, again.getAddressBook().getMembershipList().getPendingMembers());
		assertNull(StandIn.contact(again, "carol@test.local"));
	}

	@Test
	public void groupIsCreatedRenamedFilledEmptiedAndRemoved() throws Exception {
		MsnContactList list = service.getMessenger().getAddressBook().getContactList();
		MsnContact alice = StandIn.contact(service.getMessenger(), "alice@test.local");
		assertTrue(list.createGroup("Family"));
		MsnGroup group = group(list, "Family");
		list.renameGroup(group.getGroupId(), "Kin");
		assertEquals("Kin", group.getGroupName());
		assertTrue(list.addFriendToGroup(alice, group));
		assertTrue(group.containContact(alice));

		MsnMessenger again = StandIn.other(service, "bob@test.local", "bob-pass");
		MsnGroup seen = group(again.getAddressBook().getContactList(), "Kin");
		assertTrue(seen.containContact(StandIn.contact(again, "alice@test.local")));
		again.logout();

		assertTrue(list.removeFriendFromGroup(alice, group));
		assertFalse(group.containContact(alice));
		assertTrue(list.removeGroup(group.getGroupId()));
		assertNull(group(list, "Kin"));
		again = StandIn.other(service, "bob@test.local", "bob-pass");
		assertNull(group(again.getAddressBook().getContactList(), "Kin"));
	}

	private static MsnGroup group(MsnContactList list, String name) {
		for (MsnGroup group : list.getGroups())
			if (name.equals(group.getGroupName()))
				return group;
		return null;
	}
}
