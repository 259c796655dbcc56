/*
 * Stands in for the account store behind the messenger services: the accounts of the data file
 * (stubs/accounts.xml: passwords, display names, unread mail, groups, contacts and their
 * membership roles) and the tickets that the token service issued for them.
 */
package stubs;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Accounts {

	static final class Account {
		final String id;
		final String password;
		final String name;
		final int unread;
		final List<String> groups = new ArrayList<String>();
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();

		Account(Element e) {
			id = e.getAttribute("id").toLowerCase();
			password = e.getAttribute("password");
			name = e.getAttribute("name");
			unread = e.getAttribute("unread").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("unread"));
		}
	}

	/** An address book entry of an account, with its membership roles (Allow, Block, ...). */
	static final class Contact {
		final String id;
		final List<String> lists;
		final List<String> groups;

		Contact(Element e) {
			id = e.getAttribute("id").toLowerCase();
			lists = split(e.getAttribute("lists"));
			groups = split(e.getAttribute("groups"));
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> messengerTickets = new ConcurrentHashMap<String, Account>();
	private final Map<String, Account> contactTickets = new ConcurrentHashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();

	Accounts(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		NodeList list = root.getElementsByTagName("account");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Account account = new Account(e);
			NodeList groups = e.getElementsByTagName("group");
			for (int j = 0; j < groups.getLength(); j++) {
				account.groups.add(((Element) groups.item(j)).getAttribute("name"));
			}
			NodeList contacts = e.getElementsByTagName("contact");
			for (int j = 0; j < contacts.getLength(); j++) {
				Contact contact = new Contact((Element) contacts.item(j));
				account.contacts.put(contact.id, contact);
			}
			accounts.put(account.id, account);
		}
	}

	Account get(String id) {
		return id == null ? null : accounts.get(id.toLowerCase());
	}

	/** True when the account has the other one in its Block role. */
	boolean blocks(String id, String other) {
		Account account = get(id);
		Contact contact = account == null ? null : account.contacts.get(other);
		return contact != null && contact.lists.contains("Block");
	}

	/** Issues the messenger, contacts and storage tickets of one sign-in: "t=...&p=", no spaces. */
	String[] issueTickets(Account account) {
		String[] tickets = { ticket("MSGR"), ticket("AB"), ticket("ST") };
		messengerTickets.put(tickets[0], account);
		contactTickets.put(tickets[1], account);
		return tickets;
	}

	Account byMessengerTicket(String ticket) {
		return ticket == null ? null : messengerTickets.get(ticket);
	}

	Account byContactTicket(String ticket) {
		return ticket == null ? null : contactTickets.get(ticket);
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
