/*
 * Checks StringUtils' escaping helpers: htmlEncode escapes angle brackets, ampersands and double
 * quotes but leaves apostrophes, xmlEscaping escapes apostrophes too, and htmlDecode reverses
 * encoding and numeric hex entities.
 */
package messenger.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void htmlEncodeAndDecodeRoundTrip() {
		String s = "<msnobj Creator=\"a&b\" Friendly='x'/>";
		String encoded = StringUtils.htmlEncode(s);
		assertEquals("&lt;msnobj Creator=&quot;a&amp;b&quot; Friendly='x'/&gt;", encoded);
		assertEquals("it&apos;s", StringUtils.xmlEscaping("it's"));
		assertEquals(s, StringUtils.htmlDecode(encoded));
		assertEquals("a & b;", StringUtils.htmlDecode("a &#x26; b;"));
		assertEquals("", StringUtils.htmlEncode(null));
		// Null is treated unevenly: encoding gives an empty string, decoding gives null.
		assertNull(StringUtils.htmlDecode(null));
	}

	@Test
	public void xmlScapingEscapesTextRange() {
		char[] buf = "x<a&b>y".toCharArray();
		// The range starts at index 1 and runs 5 chars, covering "<a&b>" and leaving out the x and
		// y around it.
		assertEquals("&lt;a&amp;b&gt;", StringUtils.xmlScaping(buf, 1, 5));
	}
}
