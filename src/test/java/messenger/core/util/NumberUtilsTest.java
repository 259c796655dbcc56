/*
 * Checks NumberUtils.toHexValue's fixed-width lower-case output and the default that stringToInt
 * falls back to on null or unparseable text.
 */
package messenger.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {

	/** P2P Call-IDs append this to an 8-digit group, so it is always 8 digits. */
	@Test
	public void hexValueIsEightDigits() {
		assertEquals("0000001f", NumberUtils.toHexValue(31));
		// -1 comes out as eight f digits, so a negative int is written as its unsigned 32-bit
		// pattern, never with a minus sign.
		assertEquals("ffffffff", NumberUtils.toHexValue(-1));
	}

	@Test
	public void stringToIntFallsBack() {
		assertEquals(42, NumberUtils.stringToInt("42", -1));
		assertEquals(-1, NumberUtils.stringToInt(null, -1));
		assertEquals(-1, NumberUtils.stringToInt("4x", -1));
	}
}
