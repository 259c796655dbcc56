/*
 * Stands in for the account store behind the messenger services: the accounts of the data file
 * (stubs/accounts.xml: passwords, display names, unread mail, groups, contacts and their
 * membership roles, profile addresses) and the tickets that the token service issued for them. The
 * services change the accounts in memory (address book, roles, profile, unread mail); the data file
 * is only read.
 */
package stubs;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Accounts {

	static final class Account {
		final String id;
		final String password;
		/** Display name and personal message: the roaming profile, which UpdateProfile changes. */
		volatile String name;
		volatile String personalMessage = "";
		/** The picture UpdateDocument stored, or null. */
		volatile byte[] picture;
		/** Counts the profile changes; the roaming profile's date follows it. */
		volatile int profileVersion;
		/** Unread mails in the inbox; NotificationServer.newMail and readMail change it. */
		volatile int unread;
		/** Group id to name, and the ids of groups deleted since. */
		final Map<String, String> groups = new LinkedHashMap<String, String>();
		final Set<String> deletedGroups = new LinkedHashSet<String>();
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();

		Account(Element e) {
			id = e.getAttribute("id").toLowerCase();
			password = e.getAttribute("password");
			name = e.getAttribute("name");
			unread = e.getAttribute("unread").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("unread"));
		}

		/** The entry for a member id, made (out of the address book, without roles) if there is none. */
		Contact contact(String memberId) {
			return contacts.computeIfAbsent(memberId.toLowerCase(), m -> new Contact(m, this.id));
		}

		Contact byContactId(String contactId) {
			for (Contact contact : contacts.values()) {
				if (contact.contactId.equalsIgnoreCase(String.valueOf(contactId).trim())) {
					return contact;
				}
			}
			return null;
		}
	}

	/**
	 * A member of an account: its membership roles (Allow, Block, Reverse, Pending, Hide) and the
	 * roles taken away since, and, while it is in the address book, its groups (ids), the groups
	 * it left and its nickname. A Facebook entry (network="facebook") is an address book entry only.
	 */
	static final class Contact {
		final String id;
		final String contactId;
		final List<String> lists = new ArrayList<String>();
		final Set<String> droppedLists = new LinkedHashSet<String>();
		final List<String> groups = new ArrayList<String>();
		final Set<String> droppedGroups = new LinkedHashSet<String>();
		boolean inAddressBook;
		String nickname;
		String network = "";
		String name = "";
		/** The address of its web profile, or empty. */
		String profile = "";

		Contact(String id, String accountId) {
			this.id = id;
			contactId = guid(accountId + "/contact/" + id);
		}

		Contact(Element e, String accountId) {
			this(e.getAttribute("id").toLowerCase(), accountId);
			lists.addAll(split(e.getAttribute("lists")));
			for (String group : split(e.getAttribute("groups"))) {
				groups.add(guid(accountId + "/group/" + group));
			}
			inAddressBook = true;
			network = e.getAttribute("network");
			name = e.getAttribute("name");
			profile = e.getAttribute("profile");
		}

		void setRole(String role, boolean on) {
			lists.remove(role);
			droppedLists.remove(role);
			(on ? lists : droppedLists).add(role);
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/**
	 * Tickets stay in these maps for the life of the process, and nothing here ever removes or
	 * expires them. The real token service issues tickets that expire.
	 */
	private final Map<String, Account> messengerTickets = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> contactTickets = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> storageTickets = new ConcurrentHashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();

	Accounts(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		NodeList list = root.getElementsByTagName("account");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Account account = new Account(e);
			NodeList groups = e.getElementsByTagName("group");
			for (int j = 0; j < groups.getLength(); j++) {
				String group = ((Element) groups.item(j)).getAttribute("name");
				account.groups.put(guid(account.id + "/group/" + group), group);
			}
			NodeList contacts = e.getElementsByTagName("contact");
			for (int j = 0; j < contacts.getLength(); j++) {
				Contact contact = new Contact((Element) contacts.item(j), account.id);
				account.contacts.put(contact.id, contact);
			}
			accounts.put(account.id, account);
		}
	}

	Account get(String id) {
		return id == null ? null : accounts.get(id.toLowerCase());
	}

	Account byCid(String cid) {
		for (Account account : accounts.values()) {
			if (String.valueOf(cid(account.id)).equals(cid)) {
				return account;
			}
		}
		return null;
	}

	/** True when the account has the other one in its Block or Hide role. */
	boolean blocks(String id, String other) {
		Account account = get(id);
		Contact contact = account == null ? null : account.contacts.get(other);
		return contact != null && (contact.lists.contains("Block") || contact.lists.contains("Hide"));
	}

	/** Issues the messenger, contacts and storage tickets of one sign-in: "t=...&p=", no spaces. */
	String[] issueTickets(Account account) {
		String[] tickets = { ticket("MSGR"), ticket("AB"), ticket("ST") };
		messengerTickets.put(tickets[0], account);
		contactTickets.put(tickets[1], account);
		storageTickets.put(tickets[2], account);
		return tickets;
	}

	Account byMessengerTicket(String ticket) {
		return ticket == null ? null : messengerTickets.get(ticket);
	}

	Account byContactTicket(String ticket) {
		return ticket == null ? null : contactTickets.get(ticket);
	}

	Account byStorageTicket(String ticket) {
		return ticket == null ? null : storageTickets.get(ticket);
	}

	String randomBase64(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	private String ticket(String kind) {
		return "t=" + kind + "-" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()) + "&p=";
	}

	/** The same CID for an id every time: a positive number derived from it. */
	static long cid(String id) {
		// The real service assigns a CID to each account. Here the CID is derived from the id
		// through a name-based UUID, so it depends only on the id string and is the same on every
		// run.
		return UUID.nameUUIDFromBytes(id.getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
	}

	/** The same GUID for a seed every time (contact and group ids of the address book). */
	static String guid(String seed) {
		return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
	}

	private static List<String> split(String value) {
		List<String> result = new ArrayList<String>();
		for (String s : Arrays.asList(value.split(","))) {
			if (!s.trim().isEmpty()) {
				result.add(s.trim());
			}
		}
		return result;
	}
}
