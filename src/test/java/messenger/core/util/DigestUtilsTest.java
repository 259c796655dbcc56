/*
 * Pins DigestUtils.md5 of a fixed input to one exact 32-character lower-case hex string, so any
 * change in case or padding fails.
 */
package messenger.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilsTest {

	/** The result is part of an SQLite table name, so it must be lower case hex. */
	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.md5("abc"));
	}
}
