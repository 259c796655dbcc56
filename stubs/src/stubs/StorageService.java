/*
 * Stands in for the profile storage service on https://storage.msn.com:
 * storageservice/SchematizedStore.asmx GetProfile, UpdateProfile and UpdateDocument on the
 * account's roaming profile (display name, personal message, picture; Accounts, in memory), and
 * the picture itself at storageservice/photo/<cid> (the PreAuthURL that GetProfile names). The
 * account is the one the storage ticket (StorageUserHeader/TicketToken) was issued for. Every
 * update moves the profile's date, which the address book's "Me" entry carries, so the next
 * sign-in reads the profile again.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers profile storage calls for the account whose storage ticket the request carries, and
 * reads and changes that account's fields while holding the lock on the shared Accounts object.
 * Each change raises profileVersion. That number sets the profile date and the ?v= part of the
 * picture URL, so a new picture also gets a new URL.
 */
final class StorageService implements HttpHandler {

	private static final String STORAGE_NS = "http://www.msn.com/webservices/storage/2008";

	private final Accounts accounts;

	StorageService(Accounts accounts) {
		this.accounts = accounts;
	}

	/** The roaming profile's date (Live.Profile.Expression.LastChanged), one second per change. */
	static String profileDate(Accounts.Account account) {
		int version = account.profileVersion;
		return String.format("2024-01-01T%02d:%02d:%02d.0000000-08:00", version / 3600 % 24, version / 60 % 60, version % 60);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/storageservice/photo/")) {
			photo(exchange, path.substring("/storageservice/photo/".length()));
			return;
		}
		Document request = Soap.parse(exchange.getRequestBody().readAllBytes());
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.lastIndexOf('/') + 1);
		Accounts.Account account = accounts.byStorageTicket(Soap.text(request, "TicketToken"));
		StandInServers.log("storage " + action + " for " + (account == null ? "unknown ticket" : account.id));
		String body = null;
		if (account != null) {
			synchronized (accounts) {
				body = answer(account, action, request);
			}
		}
		if (body == null) {
			Soap.reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ (account == null ? "Unknown ticket" : "Unsupported action " + Soap.escape(action)) + "</faultstring></soap:Fault>"));
			return;
		}
		Soap.reply(exchange, 200, envelope(body));
	}

	/** The response body of a storage action; null for an unknown one. */
	private String answer(Accounts.Account account, String action, Document request) {
		long cid = Accounts.cid(account.id);
		switch (action) {
		case "GetProfile":
			StringBuilder sb = new StringBuilder("<GetProfileResponse xmlns=\"" + STORAGE_NS + "\"><GetProfileResult><ResourceID>")
					.append(cid).append("!101</ResourceID><ExpressionProfile><ResourceID>").append(cid).append("!102</ResourceID>")
					.append("<DisplayName>").append(Soap.escape(account.name)).append("</DisplayName>");
			if (!account.personalMessage.isEmpty()) {
				sb.append("<PersonalStatus>").append(Soap.escape(account.personalMessage)).append("</PersonalStatus>");
			}
			if (account.picture != null) {
				sb.append("<Photo><ResourceID>").append(cid).append("!205</ResourceID><DocumentStreams><DocumentStream>")
						.append("<DocumentStreamType>UserTileStatic</DocumentStreamType><PreAuthURL>https://storage.msn.com/storageservice/photo/")
						.append(cid).append("?v=").append(account.profileVersion).append("</PreAuthURL></DocumentStream></DocumentStreams></Photo>");
			}
			return sb.append("</ExpressionProfile></GetProfileResult></GetProfileResponse>").toString();
		case "UpdateProfile":
			String name = Soap.text(request, "DisplayName");
			account.name = name == null || name.isEmpty() ? account.id : name;
			String personalMessage = Soap.text(request, "PersonalStatus");
			account.personalMessage = personalMessage == null ? "" : personalMessage;
			account.profileVersion++;
			return "<UpdateProfileResponse xmlns=\"" + STORAGE_NS + "\"/>";
		case "UpdateDocument":
			account.picture = Base64.getDecoder().decode(String.valueOf(Soap.text(request, "Data")));
			account.profileVersion++;
			return "<UpdateDocumentResponse xmlns=\"" + STORAGE_NS + "\"/>";
		default:
			return null;
		}
	}

	/** The stored picture of the account with that CID, with its Content-Length; 404 if none. */
	private void photo(HttpExchange exchange, String cid) throws IOException {
		Accounts.Account account = accounts.byCid(cid);
		byte[] picture = account == null ? null : account.picture;
		StandInServers.log("storage photo " + cid + (picture == null ? " (none)" : ""));
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(picture == null ? 404 : 200, picture == null ? -1 : picture.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (picture != null) {
				out.write(picture);
			}
		}
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Header><AffinityCacheHeader xmlns=\"" + STORAGE_NS + "\"><CacheKey>storage-cache-key</CacheKey></AffinityCacheHeader></soap:Header>"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}
}
