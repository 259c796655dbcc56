/*
 * Stands in for the contacts services on https://local-bay.contacts.msn.com: SharingService.asmx
 * FindMembership, AddMember and DeleteMember, and abservice.asmx ABFindContactsPaged,
 * ABContactAdd/Delete/Update, ABGroupAdd/Update/Delete, ABGroupContactAdd/Delete and
 * ManageWLConnection, on the account's membership roles, contacts, groups and display name
 * (Accounts, kept in memory); a contact's profile address from the data file goes out as its
 * NetworkInfo ProfileURL. The account is the one the contacts ticket (ABAuthHeader/TicketToken) was
 * issued for. Requests are dispatched on the SOAPAction header; a new action is one more entry in
 * the actions map. Adding someone puts the adder in that account's Pending role (Reverse once it
 * has a role for the adder) and tells its endpoints to sync the membership
 * (NotificationServer.resync).
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class AddressBookService implements HttpHandler {

	private static final String AB_NS = "http://www.msn.com/webservices/AddressBook";
	/** The version both lists carry (Membership LastChange, Ab lastChange); the answers are always full. */
	private static final String LAST_CHANGE = "2024-01-01T00:00:00.0000000-08:00";

	private final Accounts accounts;
	private final NotificationServer notificationServer;
	private final Map<String, BiFunction<Accounts.Account, Document, String>> actions =
			new HashMap<String, BiFunction<Accounts.Account, Document, String>>();

	AddressBookService(Accounts accounts, NotificationServer notificationServer) {
		this.accounts = accounts;
		this.notificationServer = notificationServer;
		actions.put("FindMembership", this::findMembership);
		actions.put("ABFindContactsPaged", this::findContactsPaged);
		actions.put("AddMember", (account, request) -> setRole(account, request, true));
		actions.put("DeleteMember", (account, request) -> setRole(account, request, false));
		actions.put("ABContactAdd", this::contactAdd);
		actions.put("ABContactDelete", (account, request) -> {
			Accounts.Contact contact = account.byContactId(Soap.text(request, "contactId"));
			if (contact != null) {
				contact.inAddressBook = false;
			}
			return empty("ABContactDeleteResponse");
		});
		// Only the first Value element is read, and it is used as the nickname. Any other contact
		// property that the real ABContactUpdate would change is ignored here.
		actions.put("ABContactUpdate", (account, request) -> {
			Accounts.Contact contact = account.byContactId(Soap.text(request, "contactId"));
			if (contact != null) {
				String nickname = Soap.text(request, "Value");
				contact.nickname = nickname == null || nickname.isEmpty() ? null : nickname;
			}
			return empty("ABContactUpdateResponse");
		});
		// This stub accepts any name, including one that an existing group already has, and gives
		// it a fresh random id. The real address book refuses a duplicate group name with a fault.
		actions.put("ABGroupAdd", (account, request) -> {
			String id = java.util.UUID.randomUUID().toString();
			account.groups.put(id, Soap.text(request, "name"));
			return "<ABGroupAddResponse xmlns=\"" + AB_NS + "\"><ABGroupAddResult><guid>" + id + "</guid></ABGroupAddResult></ABGroupAddResponse>";
		});
		actions.put("ABGroupUpdate", (account, request) -> {
			String id = Soap.text(request, "groupId");
			if (account.groups.containsKey(id)) {
				account.groups.put(id, Soap.text(request, "name"));
			}
			return empty("ABGroupUpdateResponse");
		});
		actions.put("ABGroupDelete", (account, request) -> {
			String id = Soap.text(request, "guid");
			if (account.groups.remove(id) != null) {
				account.deletedGroups.add(id);
				for (Accounts.Contact contact : account.contacts.values()) {
					if (contact.groups.remove(id)) {
						contact.droppedGroups.add(id);
					}
				}
			}
			return empty("ABGroupDeleteResponse");
		});
		actions.put("ABGroupContactAdd", (account, request) -> {
			Accounts.Contact contact = account.byContactId(Soap.text(request, "contactId"));
			String id = Soap.text(request, "guid");
			if (contact != null && account.groups.containsKey(id) && !contact.groups.contains(id)) {
				contact.groups.add(id);
				contact.droppedGroups.remove(id);
			}
			return "<ABGroupContactAddResponse xmlns=\"" + AB_NS + "\"><ABGroupContactAddResult><guid>" + id
					+ "</guid></ABGroupContactAddResult></ABGroupContactAddResponse>";
		});
		actions.put("ABGroupContactDelete", (account, request) -> {
			Accounts.Contact contact = account.byContactId(Soap.text(request, "contactId"));
			String id = Soap.text(request, "guid");
			if (contact != null && contact.groups.remove(id)) {
				contact.droppedGroups.add(id);
			}
			return empty("ABGroupContactDeleteResponse");
		});
		actions.put("ManageWLConnection", this::acceptInvitation);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Document request = Soap.parse(exchange.getRequestBody().readAllBytes());
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.lastIndexOf('/') + 1);
		Accounts.Account account = accounts.byContactTicket(Soap.text(request, "TicketToken"));
		BiFunction<Accounts.Account, Document, String> handler = actions.get(action);
		StandInServers.log("AB " + action + " for " + (account == null ? "unknown ticket" : account.id));
		if (account == null || handler == null) {
			Soap.reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ (account == null ? "Unknown ticket" : "Unsupported action " + Soap.escape(action))
					+ "</faultstring></soap:Fault>"));
			return;
		}
		String reply;
		synchronized (accounts) {
			reply = handler.apply(account, request);
		}
		Soap.reply(exchange, 200, envelope(reply));
	}

	/** A response element with no child nodes, the success answer of most changes. */
	private static String empty(String name) {
		return "<" + name + " xmlns=\"" + AB_NS + "\"/>";
	}

	/**
	 * ABContactAdd: the member joins the address book (again). An account added this way gets the
	 * adder in its Pending role, or in Reverse when it already has a role for the adder.
	 */
	private String contactAdd(Accounts.Account account, Document request) {
		// Adding an entry that is already in the address book is not refused here. The entry
		// simply rejoins, and the same contactId as before is returned.
		Accounts.Contact contact = account.contact(Soap.text(request, "passportName"));
		contact.inAddressBook = true;
		Accounts.Account other = accounts.get(contact.id);
		if (other != null && other != account) {
			Accounts.Contact adder = other.contact(account.id);
			adder.setRole(adder.lists.isEmpty() ? "Pending" : "Reverse", true);
			notificationServer.resync(other.id, "membership", null);
		}
		return "<ABContactAddResponse xmlns=\"" + AB_NS + "\"><ABContactAddResult><guid>" + contact.contactId
				+ "</guid></ABContactAddResult></ABContactAddResponse>";
	}

	/** ManageWLConnection: the account accepts the member's invitation, which leaves Pending for Reverse. */
	private String acceptInvitation(Accounts.Account account, Document request) {
		Accounts.Contact contact = account.byContactId(Soap.text(request, "contactId"));
		if (contact != null) {
			contact.setRole("Pending", false);
			contact.setRole("Reverse", true);
			Accounts.Account other = accounts.get(contact.id);
			if (other != null) {
				other.contact(account.id).setRole("Reverse", true);
				notificationServer.resync(other.id, "membership", null);
			}
		}
		return empty("ManageWLConnectionResponse");
	}

	/** AddMember or DeleteMember: one role of one member (PassportName, Email or PhoneNumber). */
	private String setRole(Accounts.Account account, Document request, boolean on) {
		String member = Soap.text(request, "PassportName");
		member = member != null ? member : Soap.text(request, "Email");
		member = member != null ? member : Soap.text(request, "PhoneNumber");
		if (member != null) {
			account.contact(member).setRole(Soap.text(request, "MemberRole"), on);
		}
		return empty(on ? "AddMemberResponse" : "DeleteMemberResponse");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soap:Header><ServiceHeader xmlns=\"" + AB_NS + "\"><Version>15.01.1408.0000</Version>"
				+ "<PreferredHostName>local-bay.contacts.msn.com</PreferredHostName></ServiceHeader></soap:Header>"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** One Membership per role in use, each Member under its role only; a role taken away is Deleted. */
	private String findMembership(Accounts.Account account, Document request) {
		// The request is ignored here: every role and every member is sent on each call, whatever
		// the client asked for.
		Map<String, List<Accounts.Contact>> roles = new LinkedHashMap<String, List<Accounts.Contact>>();
		for (Accounts.Contact contact : account.contacts.values()) {
			for (String role : contact.lists) {
				roles.computeIfAbsent(role, r -> new ArrayList<Accounts.Contact>()).add(contact);
			}
			for (String role : contact.droppedLists) {
				roles.computeIfAbsent(role, r -> new ArrayList<Accounts.Contact>()).add(contact);
			}
		}
		StringBuilder sb = new StringBuilder("<FindMembershipResponse xmlns=\"" + AB_NS + "\"><FindMembershipResult><Services><Service><Memberships>");
		for (Map.Entry<String, List<Accounts.Contact>> role : roles.entrySet()) {
			sb.append("<Membership><MemberRole>").append(role.getKey()).append("</MemberRole><Members>");
			for (Accounts.Contact contact : role.getValue()) {
				sb.append("<Member xsi:type=\"PassportMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
						.append("<Type>Passport</Type><State>Accepted</State><Deleted>").append(!contact.lists.contains(role.getKey()))
						.append("</Deleted>")
						.append("<PassportName>").append(contact.id).append("</PassportName>")
						.append("<CID>").append(Accounts.cid(contact.id)).append("</CID>");
				Accounts.Account other = accounts.get(contact.id);
				if ("Pending".equals(role.getKey()) && other != null) {
					sb.append("<DisplayName>").append(Soap.escape(other.name)).append("</DisplayName>");
				}
				sb.append("</Member>");
			}
			sb.append("</Members><MembershipIsComplete>true</MembershipIsComplete></Membership>");
		}
		sb.append("</Memberships><Info><Handle><Id>1</Id><Type>Messenger</Type><ForeignId></ForeignId></Handle></Info>")
				.append("<LastChange>").append(LAST_CHANGE).append("</LastChange>")
				.append("</Service></Services></FindMembershipResult></FindMembershipResponse>");
		return sb.toString();
	}

	/**
	 * Groups first (deleted ones marked), then the owner's "Me" entry with the roaming profile's
	 * annotations (so the client reads its profile from StorageService), then the contacts (those
	 * out of the address book marked deleted), then Ab/lastChange.
	 */
	private String findContactsPaged(Accounts.Account account, Document request) {
		StringBuilder sb = new StringBuilder("<ABFindContactsPagedResponse xmlns=\"" + AB_NS + "\"><ABFindContactsPagedResult><Groups>");
		for (Map.Entry<String, String> group : account.groups.entrySet()) {
			sb.append("<Group><groupId>").append(group.getKey()).append("</groupId>")
					.append("<groupInfo><name>").append(Soap.escape(group.getValue())).append("</name><IsFavorite>false</IsFavorite></groupInfo>")
					.append("<fDeleted>false</fDeleted></Group>");
		}
		for (String group : account.deletedGroups) {
			sb.append("<Group><groupId>").append(group).append("</groupId><fDeleted>true</fDeleted></Group>");
		}
		sb.append("</Groups><Contacts>");
		sb.append("<Contact><contactId>").append(Accounts.guid(account.id + "/contact/" + account.id)).append("</contactId>")
				.append("<contactInfo><contactType>Me</contactType><displayName>").append(Soap.escape(account.name)).append("</displayName>")
				.append("<CID>").append(Accounts.cid(account.id)).append("</CID><passportName>").append(account.id).append("</passportName>")
				.append("<isMessengerUser>true</isMessengerUser><annotations>")
				.append("<Annotation><Name>MSN.IM.RoamLiveProperties</Name><Value>1</Value></Annotation>")
				.append("<Annotation><Name>Live.Profile.Expression.LastChanged</Name><Value>").append(StorageService.profileDate(account))
				.append("</Value></Annotation></annotations></contactInfo><fDeleted>false</fDeleted></Contact>");
		for (Accounts.Contact contact : account.contacts.values()) {
			sb.append("<Contact><contactId>").append(contact.contactId).append("</contactId>");
			if (!contact.inAddressBook) {
				sb.append("<fDeleted>true</fDeleted></Contact>");
				continue;
			}
			sb.append("<contactInfo><contactType>Regular</contactType>");
			if ("facebook".equals(contact.network)) {
				String[] name = contact.name.split(" ", 2);
				sb.append("<firstName>").append(Soap.escape(name[0])).append("</firstName><lastName>")
						.append(Soap.escape(name.length > 1 ? name[1] : "")).append("</lastName><isMessengerUser>false</isMessengerUser>")
						.append("<SourceHandle><SourceID>FB</SourceID><ObjectID>").append(contact.id).append("</ObjectID></SourceHandle>")
						.append("</contactInfo><fDeleted>false</fDeleted></Contact>");
				continue;
			}
			Accounts.Account other = accounts.get(contact.id);
			sb.append("<passportName>").append(contact.id).append("</passportName><isMessengerUser>true</isMessengerUser>");
			if (other != null) {
				sb.append("<displayName>").append(Soap.escape(other.name)).append("</displayName>");
			}
			sb.append("<CID>").append(Accounts.cid(contact.id)).append("</CID>");
			if (!contact.profile.isEmpty()) {
				sb.append("<NetworkInfoList><NetworkInfo><ProfileURL>").append(Soap.escape(contact.profile))
						.append("</ProfileURL></NetworkInfo></NetworkInfoList>");
			}
			if (contact.nickname != null) {
				sb.append("<annotations><Annotation><Name>AB.NickName</Name><Value>").append(Soap.escape(contact.nickname))
						.append("</Value></Annotation></annotations>");
			}
			guids(sb, "groupIds", contact.groups);
			guids(sb, "groupIdsDeleted", contact.droppedGroups);
			sb.append("</contactInfo><fDeleted>false</fDeleted></Contact>");
		}
		sb.append("</Contacts><Ab><abId>00000000-0000-0000-0000-000000000000</abId><lastChange>").append(LAST_CHANGE)
				.append("</lastChange></Ab></ABFindContactsPagedResult></ABFindContactsPagedResponse>");
		return sb.toString();
	}

	private static void guids(StringBuilder sb, String element, java.util.Collection<String> ids) {
		if (!ids.isEmpty()) {
			sb.append("<").append(element).append(">");
			for (String id : ids) {
				sb.append("<guid>").append(id).append("</guid>");
			}
			sb.append("</").append(element).append(">");
		}
	}
}
