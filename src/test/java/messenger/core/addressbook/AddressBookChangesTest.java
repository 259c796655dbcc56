/*
 * Tests contact requests, group changes, syncs and the address-book database. A fresh bob signs in
 * for each test. Further messengers from StandIn.other act as a second party or as a later sign-in
 * of bob. A later sign-in checks each change outlasts the session that made it. Sync failures are
 * produced by overwriting a private SSO ticket through reflection and restoring it.
 */
package messenger.core.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import messenger.core.DisplayPicture;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.contacts.MsnContactList;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.MembershipList;
import messenger.core.impl.MsnMessenger;
import messenger.core.session.SSO;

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
		// Signs in bob with status 0. The servers are stopped after each test.
		service = StandIn.signIn("bob@test.local", "bob-pass", 0);
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(servers);
	}

	/** carol adds bob; bob's membership syncs on the server's word and holds her request. */
	private MembershipList requestFromCarol() throws InterruptedException {
		// carol is a separate messenger and sends the request from her side.
		MsnMessenger carol = StandIn.other(service, "carol@test.local", "carol-pass");
		assertTrue(carol.getAddressBook().getContactList().addFriend("bob@test.local", null));
		MembershipList bobs = service.getMessenger().getAddressBook().getMembershipList();
		// The request arrives asynchronously, so the test waits before reading it.
		StandIn.waitFor("carol's request", () -> bobs.hasPendingMembers());
		assertEquals("carol@test.local", bobs.getPendingRequest().get(0).getMemberId());
		return bobs;
	}

	@Test
	public void acceptingARequestAddsTheContactOnBothSides() throws Exception {
		MembershipList bobs = requestFromCarol();
		MsnContactList list = service.getMessenger().getAddressBook().getContactList();
		assertTrue(list.acceptContactInvitation(bobs.getPendingRequest().get(0)));
		// The pending count drops to zero as soon as the call returns.
		assertEquals(0, bobs.getPendingMembers());
		StandIn.waitFor("carol online for bob", () -> StandIn.contact(service.getMessenger(), "carol@test.local").getStatus() == MsnUserStatus.ONLINE);

		// A second sign-in as bob must see carol and no pending request.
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
		// After a decline carol never appears in bob's list.
		assertNull(StandIn.contact(again, "carol@test.local"));
	}

	@Test
	public void groupIsCreatedRenamedFilledEmptiedAndRemoved() throws Exception {
		MsnContactList list = service.getMessenger().getAddressBook().getContactList();
		MsnContact alice = StandIn.contact(service.getMessenger(), "alice@test.local");
		assertTrue(list.createGroup("Family"));
		MsnGroup group = group(list, "Family");
		// Renamed by id, and the same group object reports the new name.
		list.renameGroup(group.getGroupId(), "Kin");
		assertEquals("Kin", group.getGroupName());
		assertTrue(list.addFriendToGroup(alice, group));
		assertTrue(group.containContact(alice));

		MsnMessenger again = StandIn.other(service, "bob@test.local", "bob-pass");
		MsnGroup seen = group(again.getAddressBook().getContactList(), "Kin");
		assertTrue(seen.containContact(StandIn.contact(again, "alice@test.local")));
		// The second session is closed before the removal steps. A new one opens after them to see
		// the final state.
		again.logout();

		assertTrue(list.removeFriendFromGroup(alice, group));
		assertFalse(group.containContact(alice));
		assertTrue(list.removeGroup(group.getGroupId()));
		assertNull(group(list, "Kin"));
		again = StandIn.other(service, "bob@test.local", "bob-pass");
		assertNull(group(again.getAddressBook().getContactList(), "Kin"));
	}

	@Test
	public void aSyncAfterAFaultKeepsTheDefaultGroup() throws Exception {
		MsnContactList list = service.getMessenger().getAddressBook().getContactList();
		// The working ticket is kept so it can be restored after the failure.
		String ticket = service.getMessenger().getSession().getSSO().getContactTicket();
		// Waits for the sign-in's own syncs, so the failing sync does not race them.
		synced();
		// An unknown ticket makes synchronize return false. With the real one back it returns
		// true, and the default group must still be listed.
		ticket("contactTicket", "t=expired&p=");
		assertFalse(list.synchronize());
		ticket("contactTicket", ticket);
		assertTrue(list.synchronize());
		assertTrue(list.getGroups().contains(list.getDefaultGroup()));
	}

	@Test
	public void aContactBelongsToAGroupEqualToItsOwn() {
		MsnGroup friends = group(service.getMessenger().getAddressBook().getContactList(), "Friends");
		// A separate instance with the same id. Passing shows membership compares groups by
		// equality, not identity.
		MsnGroup same = new MsnGroup(friends.getGroupId(), MsnGroup.GroupType.STANDARD);
		assertTrue(StandIn.contact(service.getMessenger(), "alice@test.local").belongGroup(same));
	}

	@Test
	public void aContactsPictureAddressIsFoundThroughItsPicture() {
		AddressBookDbAdapter db = service.getMessenger().getAddressBook().getDatabaseHelper();
		MsnContact alice = StandIn.contact(service.getMessenger(), "alice@test.local");
		String url = "http://tiles.test.local/alice.png";
		alice.setDisplayPicture(DisplayPicture.fromURL(url));
		db.updateContact(alice, true);
		// The URL is stored under the picture's hash and then found again from the contact.
		db.saveContactImageURL(alice.getDisplayPicture().getImageHash(), url);
		assertEquals(url, db.getContactImageURL(alice));
	}

	@Test
	public void aProfileSyncWithNoAnswerStillEnds() throws Exception {
		MsnMessenger bob = service.getMessenger();
		synced();
		// Clears the owner version that synced() waits on. The expired storage ticket then leaves
		// the profile sync with no answer, and it must still leave SYNCHRONIZING_PROFILE.
		bob.getAddressBook().getDatabaseHelper().saveOwnerVersion(null);
		ticket("storageTicket", "t=expired&p=");
		bob.getOwner().synchronize();
		assertFalse(bob.isInState(MsnMessenger.MessengerStatus.SYNCHRONIZING_PROFILE));
	}

	/** Waits for the sign-in's own syncs to end, the roaming profile's last. */
	private void synced() throws InterruptedException {
		MsnMessenger bob = service.getMessenger();
		// All three must hold: the address book is initialised, an owner version is saved and no
		// profile sync is running.
		StandIn.waitFor("sign-in synced", () -> bob.getAddressBook().isInit() && bob.getAddressBook().getDatabaseHelper().getOwnerVersion() != null
				&& !bob.isInState(MsnMessenger.MessengerStatus.SYNCHRONIZING_PROFILE));
	}

	/** Sets one of the sign-in's tickets, as one that the services no longer know. */
	private void ticket(String name, String value) throws Exception {
		// Looks up the private SSO field by name. setAccessible allows the write.
		Field field = SSO.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(service.getMessenger().getSession().getSSO(), value);
	}

	/**
	 * Returns the first group with that name, or null. Calling equals on the argument means a
	 * group with a null name does not throw.
	 */
	private static MsnGroup group(MsnContactList list, String name) {
		for (MsnGroup group : list.getGroups())
			if (name.equals(group.getGroupName()))
				return group;
		return null;
	}
}
