/*
 * Checks GUID.parseGUID and toString together: parsing ignores case and accepts surrounding
 * braces, formatting gives upper case without braces, and equal values hash alike. Input that is
 * null, empty or not well-formed hex groups yields null rather than an exception.
 */
package messenger.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GUIDTest {

	@Test
	public void formatsUpperCaseWithoutBracesAndParsesBack() {
		GUID guid = GUID.parseGUID("0f8b4c2a-6b0e-4a37-9e2d-3c1d2b5a7e11");
		assertEquals("0F8B4C2A-6B0E-4A37-9E2D-3C1D2B5A7E11", guid.toString());
		assertEquals(guid, GUID.parseGUID(guid.toString()));
		// Equal GUIDs must also hash alike, so a GUID parsed again from its own text finds the
		// same map entry.
		assertEquals(guid.hashCode(), GUID.parseGUID(guid.toString()).hashCode());
	}

	@Test
	public void acceptsBraces() {
		assertEquals(GUID.parseGUID("0F8B4C2A-6B0E-4A37-9E2D-3C1D2B5A7E11"),
				GUID.parseGUID("{0f8b4c2a-6b0e-4a37-9e2d-3c1d2b5a7e11}"));
	}

	@Test
	public void nullOrInvalidGivesNull() {
		assertNull(GUID.parseGUID(null));
		assertNull(GUID.parseGUID(""));
		// Five dash-separated groups alone are not enough: short groups are refused, as is a
		// single non-hex digit in the next case.
		assertNull(GUID.parseGUID("1-2-3-4-5"));
		assertNull(GUID.parseGUID("0f8b4c2a-6b0e-4a37-9e2d-3c1d2b5a7e1g"));
	}
}
