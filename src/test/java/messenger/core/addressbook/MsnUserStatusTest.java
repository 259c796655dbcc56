package messenger.core.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MsnUserStatusTest {

	@Test
	public void codesParseBothWays() {
		assertSame(MsnUserStatus.ONLINE, MsnUserStatus.parseStr("NLN"));
		assertSame(MsnUserStatus.HIDE, MsnUserStatus.parseStr("HDN"));
		assertEquals("BSY", MsnUserStatus.BUSY.getStatus());
		for (MsnUserStatus s : MsnUserStatus.values()) {
			assertSame(s, MsnUserStatus.parseStr(s.getStatus()));
			assertSame(s, MsnUserStatus.parseStr(s.toString()));
		}
	}

	@Test
	public void unknownGivesNull() {
		assertNull(MsnUserStatus.parseStr("XYZ"));
		assertNull(MsnUserStatus.parseStr("ONLINE"));
		assertNull(MsnUserStatus.parseStr(null));
	}
}
