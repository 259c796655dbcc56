/*
 * Checks StringHolder as a store of "key: value" lines: addProperties reads CRLF-separated text,
 * getProperty finds keys regardless of case, and toString writes the lines back in order.
 */
package messenger.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringHolderTest {

	/** A MIME header block and the body after its blank line are both read. */
	@Test
	public void parsesHeaderAndBodyLines() {
		StringHolder h = new StringHolder();
		h.addProperties("MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsemailnotification\r\n\r\n"
				+ "From: Bob\r\nFrom-Addr: bob@example.com\r\nSubject:  a: b \r\nno colon here\r\n");
		assertEquals("text/x-msmsgsemailnotification", h.getProperty("Content-Type"));
		// Asked in lower case yet found, and it sits after the blank line, so both
		// case-insensitive lookup and reading past the header block are covered.
		assertEquals("bob@example.com", h.getProperty("from-addr"));
		// Only the first colon splits key from value, and the spaces around the value are trimmed.
		assertEquals("a: b", h.getProperty("Subject"));
		assertNull(h.getProperty("Message-Delta"));
	}

	/** Setting a key again replaces it in place; the order of first insertion is kept. */
	@Test
	public void writesLinesInOrderWithReplacement() {
		StringHolder h = new StringHolder();
		h.setProperty("Routing", "1.0");
		h.setProperty("To", "1:bob@example.com");
		// An int value is written in decimal, the same as a string value.
		h.setProperty("Content-Length", 3);
		h.setProperty("to", "1:carol@example.com");
		assertEquals("Routing: 1.0\r\nTo: 1:carol@example.com\r\nContent-Length: 3\r\n", h.toString());
	}
}
