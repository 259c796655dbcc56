/*
 * Stands in for the passport token service (https://login.live.com/RST.srf): it issues the
 * messenger, contacts and storage tickets for an account of the data file, and answers a wrong
 * password or an unknown user with the FailedAuthentication fault (HTTP 200, so that the client
 * tells it from a network error).
 */
package stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class TokenService implements HttpHandler {

	private static final String FAULT = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\" xmlns:psf=\"http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\">"
			+ "<S:Body><S:Fault><faultcode>wsse:FailedAuthentication</faultcode><faultstring>Authentication Failure</faultstring>"
			+ "<S:detail><psf:error><psf:value>0x80048821</psf:value></psf:error></S:detail></S:Fault></S:Body></S:Envelope>";

	private final Accounts accounts;

	TokenService(Accounts accounts) {
		this.accounts = accounts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Document request = Soap.parse(exchange.getRequestBody().readAllBytes());
		Accounts.Account account = accounts.get(Soap.text(request, "Username"));
		String password = Soap.text(request, "Password");
		if (account == null || !account.password.equals(password)) {
			StandInServers.log("SSO refused " + Soap.text(request, "Username"));
			Soap.reply(exchange, 200, FAULT);
			return;
		}
		String[] tickets = accounts.issueTickets(account);
		StandInServers.log("SSO tickets for " + account.id);
		// This stub reads only Username and Password from the request and always answers with the
		// same three tokens (messenger, contacts, storage), whatever services the request asks
		// for, unlike the real token service, which issues a token for each service the request
		// names.
		Soap.reply(exchange, 200, "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:wst=\"http://schemas.xmlsoap.org/ws/2004/04/trust\""
				+ " xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\""
				+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
				+ " xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2002/12/policy\""
				+ " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/03/addressing\">"
				+ "<S:Body><wst:RequestSecurityTokenResponseCollection>"
				+ token("messengerclear.live.com", 1, tickets[0])
				+ token("contacts.msn.com", 2, tickets[1])
				+ token("storage.msn.com", 3, tickets[2])
				+ "</wst:RequestSecurityTokenResponseCollection></S:Body></S:Envelope>");
	}

	private String token(String address, int id, String ticket) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		return "<wst:RequestSecurityTokenResponse><wst:TokenType>urn:passport:compact</wst:TokenType>"
				+ "<wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + address + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
				+ "<wst:LifeTime><wsu:Created>" + format.format(new Date(now)) + "</wsu:Created><wsu:Expires>"
				+ format.format(new Date(now + 86400000L)) + "</wsu:Expires></wst:LifeTime>"
				+ "<wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact" + id + "\">" + ticket.replace("&", "&amp;")
				+ "</wsse:BinarySecurityToken></wst:RequestedSecurityToken>"
				+ "<wst:RequestedProofToken><wst:BinarySecret>" + accounts.randomBase64(24) + "</wst:BinarySecret></wst:RequestedProofToken>"
				+ "</wst:RequestSecurityTokenResponse>";
	}
}
