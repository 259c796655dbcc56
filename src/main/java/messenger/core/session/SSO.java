/*
 * Signs a user in through the token service. authenticate posts a TokenRequest carrying the
 * credentials and the server's policy, and readTokens keeps the messenger ticket with its proof
 * key plus the contacts and storage tickets. getResponse then turns that proof key and the
 * server's nonce into the second USR value. authenticate must succeed before getTicket or
 * getResponse return usable values.
 */
package messenger.core.session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import messenger.core.exception.IncorrectPasswordException;
import messenger.core.exception.LoginException;
import messenger.core.impl.MsnMessenger;
import messenger.core.soap.SoapMessage;
import messenger.core.soap.SoapRequest;
import messenger.core.util.StringUtils;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.util.Base64;

/**
 * Passport single sign-on: one request to the token service gets the messenger, contacts and
 * storage tickets; the messenger ticket and the response computed from the server's nonce go into
 * the USR command.
 */
public class SSO {

	/**
	 * The SOAP address of every TokenRequest.
	 */
	private static final String TOKEN_SERVICE = "https://login.live.com/RST.srf";

	private final String user;
	private final String password;
	private final String policy;
	private final String nonce;

	/**
	 * Set by readTokens from the messengerclear.live.com response, and null until then.
	 */
	private String ticket;
	/**
	 * The messenger token's BinarySecret, a base64 proof key from which getResponse derives its
	 * keys.
	 */
	private String secret;
	/**
	 * Filled only when the answer has a contacts.msn.com response, and otherwise stays null
	 * without any error.
	 */
	private String contactTicket;
	private String storageTicket;

	public SSO(MsnMessenger messenger, String user, String password, String policy, String nonce) {
		this.user = user;
		this.password = password;
		this.policy = policy;
		this.nonce = nonce;
	}

	/**
	 * Asks the token service for the tickets.
	 * @throws IncorrectPasswordException when the credentials are refused
	 * @throws LoginException when the service can't be reached
	 */
	public void authenticate() {
		// A null answer is taken to mean the service could not be reached.
		byte[] answer = SoapRequest.getInstance().getResponseToByte(new TokenRequest());
		if (answer == null) {
			throw new LoginException("no answer from the token service");
		}
		readTokens(answer);
	}

	/**
	 * Takes the tickets (and the messenger ticket's proof key) from the token service's answer.
	 * A FailedAuthentication fault, or no fault and no messenger ticket, means the credentials were
	 * refused; any other fault is a LoginException.
	 */
	void readTokens(byte[] answer) {
		Document doc = XmlUtils.createDocumentFromBuffer(answer);
		if (doc == null) {
			throw new LoginException("unreadable answer from the token service");
		}
		Element root = doc.getDocumentElement();
		// Every RequestSecurityTokenResponse is checked, and its Address decides which ticket its
		// token fills. Unknown addresses are skipped, and a later response with the same address
		// overwrites an earlier one.
		for (Element response : findAll(root, "RequestSecurityTokenResponse")) {
			String address = getText(response, "Address");
			String token = getText(response, "BinarySecurityToken");
			if ("messengerclear.live.com".equals(address)) {
				ticket = token;
				secret = getText(response, "BinarySecret");
			} else if ("contacts.msn.com".equals(address)) {
				contactTicket = token;
			} else if ("storage.msn.com".equals(address)) {
				storageTicket = token;
			}
		}
		// Without both the messenger ticket and its secret the sign-in can't continue, so the
		// fault code picks the exception. No code, or one ending in FailedAuthentication, gives
		// IncorrectPasswordException; any other code is passed on in a LoginException.
		if (ticket == null || secret == null) {
			String fault = getText(root, "faultcode");
			if (fault != null && !fault.endsWith("FailedAuthentication")) {
				throw new LoginException(fault);
			}
			throw new IncorrectPasswordException("credentials refused by the token service");
		}
	}

	/**
	 * @return the messenger ticket, e.g. "t=...&p=" (not escaped)
	 */
	public String getTicket() {
		return ticket;
	}

	public String getContactTicket() {
		return contactTicket;
	}

	public String getStorageTicket() {
		return storageTicket;
	}

	/**
	 * The USR response: keys for hashing and for encryption are derived from the proof key; the
	 * nonce is HMAC-SHA1 hashed and 3DES-CBC encrypted (padded with eight 0x08 bytes), with the
	 * first 8 bytes of the hash as IV. The result is base64 of a little-endian header
	 * (28, 1, 0x6603, 0x8004, 8, 20, cipher length) followed by IV, hash and cipher.
	 */
	public String getResponse() {
		try {
			// The proof key arrives as base64, and both derived keys come from its raw bytes.
			byte[] key = Base64.decode(secret, Base64.DEFAULT);
			byte[] hashKey = deriveKey(key, "WS-SecureConversationSESSION KEY HASH");
			byte[] cipherKey = deriveKey(key, "WS-SecureConversationSESSION KEY ENCRYPTION");
			byte[] data = StringUtils.getBytes(nonce);

			// The 20-byte HMAC-SHA1 of the nonce is both the hash field and, cut to its first 8
			// bytes, the IV.
			byte[] hash = hmac(hashKey, data);
			byte[] iv = Arrays.copyOf(hash, 8);
			Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey, "DESede"), new IvParameterSpec(iv));
			// PKCS5 pads to the next multiple of 8, adding 1 to 8 bytes. For example, a 48-byte
			// nonce gives 56 cipher bytes.
			byte[] cipher = des.doFinal(data);

			// Seven ints make the 28-byte header, whose first value is its own length. The 48-byte
			// nonce example gives 28 + 8 + 20 + 56 = 112 bytes.
			ByteBuffer blob = ByteBuffer.allocate(28 + iv.length + hash.length + cipher.length).order(ByteOrder.LITTLE_ENDIAN);
			blob.putInt(28).putInt(1).putInt(0x6603).putInt(0x8004).putInt(iv.length).putInt(hash.length).putInt(cipher.length);
			blob.put(iv).put(hash).put(cipher);
			return Base64.encodeToString(blob.array(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure in decoding or in the crypto calls ends the sign-in as a LoginException.
			throw new LoginException("cannot compute the sign-in response: " + e);
		}
	}

	/**
	 * 24 bytes of the HMAC-SHA1 expansion of the key over the label: with a1 = H(label) and
	 * a2 = H(a1), the first 20 bytes of H(a1 + label) then the first 4 of H(a2 + label).
	 */
	private static byte[] deriveKey(byte[] key, String label) throws Exception {
		byte[] seed = StringUtils.getBytes(label);
		byte[] a1 = hmac(key, seed);
		byte[] a2 = hmac(key, a1);
		// The first HMAC gives 20 bytes and copyOf pads them to 24. The next line overwrites bytes
		// 20 to 23 with the start of the second HMAC, giving the 24-byte key 3DES needs.
		byte[] result = Arrays.copyOf(hmac(key, concat(a1, seed)), 24);
		System.arraycopy(hmac(key, concat(a2, seed)), 0, result, 20, 4);
		return result;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		// A new Mac is made on each call, so the static helpers share no state between calls.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Elements are matched by the name after the prefix, e.g. "wst:BinarySecret" by "BinarySecret".
	 */
	private static List<Element> findAll(Element root, String localName) {
		List<Element> found = new ArrayList<Element>();
		// "*" lists every descendant element in document order, so the first match found is the
		// first in the document.
		NodeList all = root.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			String name = all.item(i).getNodeName();
			// A name without a prefix is compared whole, because indexOf gives -1 and the
			// substring starts at 0.
			if (name.substring(name.indexOf(':') + 1).equals(localName)) {
				found.add((Element) all.item(i));
			}
		}
		return found;
	}

	/**
	 * @return the text of the first descendant with that local name, null when there is none
	 */
	private static String getText(Element root, String localName) {
		List<Element> found = findAll(root, localName);
		// The text is trimmed, so whitespace around a token or fault code is dropped.
		return found.isEmpty() ? null : XmlUtils.getText(found.get(0)).trim();
	}

	/**
	 * The WS-Trust request for the Passport, messenger (with the server's policy), contacts and
	 * storage tokens.
	 */
	private class TokenRequest implements SoapMessage {

		/**
		 * Kept for the SoapMessage interface; null until setRedirectUrl is called.
		 */
		private String redirectUrl;

		public String getRequest() {
			// User and password are XML-escaped so that markup characters in them stay text. RST0
			// asks for the Passport token with no policy, RST1 for the messenger token with the
			// server's policy, and RST2 and RST3 use MBI.
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\""
					+ " xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2002/12/policy\""
					+ " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/03/addressing\""
					+ " xmlns:wst=\"http://schemas.xmlsoap.org/ws/2004/04/trust\""
					+ " xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\">"
					+ "<soap:Header><wsse:Security><wsse:UsernameToken Id=\"user\">"
					+ "<wsse:Username>" + StringUtils.xmlEscaping(user) + "</wsse:Username>"
					+ "<wsse:Password>" + StringUtils.xmlEscaping(password) + "</wsse:Password>"
					+ "</wsse:UsernameToken></wsse:Security></soap:Header>"
					+ "<soap:Body><ps:RequestMultipleSecurityTokens Id=\"RSTS\">"
					+ token(0, "http://Passport.NET/tb", null)
					+ token(1, "messengerclear.live.com", policy)
					+ token(2, "contacts.msn.com", "MBI")
					+ token(3, "storage.msn.com", "MBI")
					+ "</ps:RequestMultipleSecurityTokens></soap:Body></soap:Envelope>";
		}

		private String token(int id, String address, String tokenPolicy) {
			// The address goes in as given, while the policy is escaped; when the policy is null
			// the PolicyReference element is left out.
			return "<wst:RequestSecurityToken Id=\"RST" + id + "\">"
					+ "<wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>"
					+ "<wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + address
					+ "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
					+ (tokenPolicy != null ? "<wsse:PolicyReference URI=\"" + StringUtils.xmlEscaping(tokenPolicy) + "\"/>" : "")
					+ "</wst:RequestSecurityToken>";
		}

		public String getSoapAction() {
			// No SOAPAction is given for this request.
			return null;
		}

		public String getSoapAddress() {
			return TOKEN_SERVICE;
		}

		public String getRedirectUrl() {
			return redirectUrl;
		}

		public void setRedirectUrl(String redirectUrl) {
			this.redirectUrl = redirectUrl;
		}
	}
}
