/*
 * Checks XmlUtils' DOM helpers on a small SOAP response: parsing a byte buffer, walking down a
 * chain of tag names to one child or to all matching children, reading text, and finding an
 * element by tag and attribute value. Lookups that miss give null or an empty list instead of
 * throwing, so chained calls need no checks between steps.
 */
package messenger.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtilsTest {

	/**
	 * The emails element holds two ContactEmail elements with an unrelated sibling between them,
	 * and Empty has no text, to cover filtering and empty content.
	 */
	private static final String XML = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Body><ABAddResponse xmlns=\"http://www.msn.com/webservices/AddressBook\">"
			+ "<ABAddResult><guid>g1</guid></ABAddResult>"
			+ "<emails><ContactEmail>a</ContactEmail><Other/><ContactEmail>b</ContactEmail></emails><Empty/>"
			+ "</ABAddResponse></soap:Body></soap:Envelope>";

	private Element root() {
		Document doc = XmlUtils.createDocumentFromBuffer(XML.getBytes());
		return doc.getDocumentElement();
	}

	@Test
	public void findsByChain() {
		// The chain names the prefixed tag as written, soap:Body, so matching is on the qualified
		// tag name.
		Element response = XmlUtils.findChildByChain(root(), new String[] { "soap:Body", "ABAddResponse" });
		assertEquals("g1", XmlUtils.getText(XmlUtils.findChildByChain(response, new String[] { "ABAddResult", "guid" })));
		List<Element> emails = XmlUtils.findChildrenByChain(response, new String[] { "emails", "ContactEmail" });
		// The Other element is skipped, leaving two matches kept in document order, so the second
		// one is b.
		assertEquals(2, emails.size());
		assertEquals("b", XmlUtils.getText(emails.get(1)));
		// A chain whose first link is absent gives an empty list, not null.
		assertTrue(XmlUtils.findChildrenByChain(response, new String[] { "phones", "ContactPhone" }).isEmpty());
		// findChild of an absent child gives null, findChild and getText of null give null again,
		// so the whole chain ends in null without an exception.
		assertNull(XmlUtils.getText(XmlUtils.findChild(XmlUtils.findChild(response, "missing"), "guid")));
		// An element without text gives an empty string, which tells it apart from an absent
		// element's null.
		assertEquals("", XmlUtils.getText(XmlUtils.findChild(response, "Empty")));
	}

	@Test
	public void locatesByAttribute() {
		Element e = XmlUtils.locateElement(root(), "ABAddResponse", "xmlns", "http://www.msn.com/webservices/AddressBook");
		assertEquals("ABAddResponse", e.getTagName());
		// The same tag with another attribute value is not a match.
		assertNull(XmlUtils.locateElement(root(), "ABAddResponse", "xmlns", "http://other"));
	}

	@Test
	public void unparseableGivesNull() {
		assertNull(XmlUtils.createDocumentFromBuffer(null));
		// A document that is not well-formed, with b left open, gives null just as a null buffer
		// does.
		assertNull(XmlUtils.createDocumentFromBuffer("<a><b></a>".getBytes()));
	}
}
