/*
 * Checks SSO's handling of the token service's answer. readTokens takes the SOAP envelope and
 * picks each ticket by the address its token applies to. getResponse is then checked against a
 * fixed value for the binary secret in the answer and the nonce given to the constructor. A fault
 * envelope for failed authentication makes readTokens throw IncorrectPasswordException.
 */
package messenger.core.session;

import static org.junit.Assert.assertEquals;

import messenger.core.exception.IncorrectPasswordException;
import messenger.core.util.StringUtils;

import org.junit.Test;

public class SSOTest {

	private static final String NONCE = "ZGVmZ2hpamtsbW5vcHFyc3R1dnd4eXp7fH1+f4CBgoOEhYaHiImKi4yNjo+QkZKT";

	/**
	 * Builds one token response element; a null secret leaves out the proof token, and here only
	 * the first token carries one.
	 */
	private static String tokenResponse(String address, String token, String secret) {
		return "<wst:RequestSecurityTokenResponse><wst:TokenType>urn:passport:compact</wst:TokenType>"
				+ "<wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + address + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
				+ "<wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact1\">" + token + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken>"
				+ (secret == null ? "" : "<wst:RequestedProofToken><wst:BinarySecret>" + secret + "</wst:BinarySecret></wst:RequestedProofToken>")
				+ "</wst:RequestSecurityTokenResponse>";
	}

	@Test
	public void readsTicketsAndComputesTheResponse() {
		String answer = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><wst:RequestSecurityTokenResponseCollection>"
				+ tokenResponse("messengerclear.live.com", "t=MSGR&amp;p=", "AAECAwQFBgcICQoLDA0ODxAREhMUFRYX")
				+ tokenResponse("contacts.msn.com", "t=AB&amp;p=", null)
				+ tokenResponse("storage.msn.com", "t=ST&amp;p=", null)
				+ "</wst:RequestSecurityTokenResponseCollection></S:Body></S:Envelope>";
		SSO sso = new SSO(null, "alice@example.com", "secret", "MBI_KEY_OLD", NONCE);

		sso.readTokens(StringUtils.getBytes(answer));

		assertEquals("t=MSGR&p=", sso.getTicket());
		assertEquals("t=AB&p=", sso.getContactTicket());
		assertEquals("t=ST&p=", sso.getStorageTicket());
		// A fixed expected value: any change to how the secret and nonce are combined changes it.
		assertEquals("HAAAAAEAAAADZgAABIAAAAgAAAAUAAAASAAAALVzSBFWlbD/tXNIEVaVsP/pv42kC3V5Rrb3wZSKvmcghdFhqQEBL/mEpFkSZeYC"
				+ "2qtKWKAOt2hR1sZ03NHT4h6ZJt7rNoHvhs1rDTHyNQoXqkCSw6+w3TYi6godCAj+Fjp4k68=", sso.getResponse());
	}

	@Test(expected = IncorrectPasswordException.class)
	public void refusedPasswordThrowsIncorrectPassword() {
		// A SOAP fault with a FailedAuthentication code takes the place of the tokens.
		String fault = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault>"
				+ "<faultcode>wsse:FailedAuthentication</faultcode><faultstring>Authentication Failure</faultstring>"
				+ "</S:Fault></S:Body></S:Envelope>";
		new SSO(null, "alice@example.com", "wrong", "MBI_KEY_OLD", NONCE).readTokens(StringUtils.getBytes(fault));
	}
}
