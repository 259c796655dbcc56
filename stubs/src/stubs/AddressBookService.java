/*
 * Stands in for the contacts services on https://local-bay.contacts.msn.com (protocol.md §6):
 * SharingService.asmx FindMembership and abservice.asmx ABFindContactsPaged, answered from the
 * account's membership roles, contacts, groups and display name in the data file. The account is
 * the one the contacts ticket (ABAuthHeader/TicketToken) was issued for. Requests are dispatched
 * on the SOAPAction header; a new action is one more entry in the actions map.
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
	private final Map<String, BiFunction<Accounts.Account, Document, String>> actions =
			new HashMap<String, BiFunction<Accounts.Account, Document, String>>();

	AddressBookService(Accounts accounts) {
		this.accounts = accounts;
		actions.put("FindMembership", this::findMembership);
		actions.put("ABFindContactsPaged", this::findContactsPaged);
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
		Soap.reply(exchange, 200, envelope(handler.apply(account, request)));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soap:Header><ServiceHeader xmlns=\"" + AB_NS + "\"><Version>15.01.1408.0000</Version>"
				+ "<PreferredHostName>local-bay.contacts.msn.com</PreferredHostName></ServiceHeader></soap:Header>"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	/** One Membership per role in use, each Member under its role only (§6.3). */
	private String findMembership(Accounts.Account account, Document request) {
		Map<String, List<Accounts.Contact>> roles = new LinkedHashMap<String, List<Accounts.Contact>>();
		for (Accounts.Contact contact : account.contacts.values()) {
			for (String role : contact.lists) {
				roles.computeIfAbsent(role, r -> new ArrayList<Accounts.Contact>()).add(contact);
			}
		}
		StringBuilder sb = new StringBuilder("<FindMembershipResponse xmlns=\"" + AB_NS + "\"><FindMembershipResult><Services><Service><Memberships>");
		for (Map.Entry<String, List<Accounts.Contact>> role : roles.entrySet()) {
			sb.append("<Membership><MemberRole>").append(role.getKey()).append("</MemberRole><Members>");
			for (Accounts.Contact contact : role.getValue()) {
				sb.append("<Member xsi:type=\"PassportMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
						.append("<Type>Passport</Type><State>Accepted</State><Deleted>false</Deleted>")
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

	/** Groups first, then the owner's "Me" entry and the contacts, then Ab/lastChange (§6.4). */
	private String findContactsPaged(Accounts.Account account, Document request) {
		StringBuilder sb = new StringBuilder("<ABFindContactsPagedResponse xmlns=\"" + AB_NS + "\"><ABFindContactsPagedResult><Groups>");
		for (String group : account.groups) {
			sb.append("<Group><groupId>").append(Accounts.guid(account.id + "/group/" + group)).append("</groupId>")
					.append("<groupInfo><name>").append(Soap.escape(group)).append("</name><IsFavorite>false</IsFavorite></groupInfo>")
					.append("<fDeleted>false</fDeleted></Group>");
		}
		sb.append("</Groups><Contacts>");
		sb.append("<Contact><contactId>").append(Accounts.guid(account.id + "/contact/" + account.id)).append("</contactId>")
				.append("<contactInfo><contactType>Me</contactType><displayName>").append(Soap.escape(account.name)).append("</displayName>")
				.append("<CID>").append(Accounts.cid(account.id)).append("</CID><passportName>").append(account.id).append("</passportName>")
				.append("<isMessengerUser>true</isMessengerUser></contactInfo><fDeleted>false</fDeleted></Contact>");
		for (Accounts.Contact contact : account.contacts.values()) {
			Accounts.Account other = accounts.get(contact.id);
			sb.append("<Contact><contactId>").append(Accounts.guid(account.id + "/contact/" + contact.id)).append("</contactId>")
					.append("<contactInfo><contactType>Regular</contactType><passportName>").append(contact.id).append("</passportName>")
					.append("<isMessengerUser>true</isMessengerUser>");
			if (other != null) {
				sb.append("<displayName>").append(Soap.escape(other.name)).append("</displayName>");
			}
			sb.append("<CID>").append(Accounts.cid(contact.id)).append("</CID>");
			if (!contact.groups.isEmpty()) {
				sb.append("<groupIds>");
				for (String group : contact.groups) {
					sb.append("<guid>").append(Accounts.guid(account.id + "/group/" + group)).append("</guid>");
				}
				sb.append("</groupIds>");
			}
			sb.append("</contactInfo><fDeleted>false</fDeleted></Contact>");
		}
		sb.append("</Contacts><Ab><abId>00000000-0000-0000-0000-000000000000</abId><lastChange>").append(LAST_CHANGE)
				.append("</lastChange></Ab></ABFindContactsPagedResult></ABFindContactsPagedResponse>");
		return sb.toString();
	}
}
