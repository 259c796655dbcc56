package messenger.core.addressbook.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MembersRoleTest {

	@Test
	public void namesParseBothWaysAndIdsAreDistinctBits() {
		assertSame(MembersRole.AL, MembersRole.parseStr("Allow"));
		assertSame(MembersRole.RL, MembersRole.parseStr("Reverse"));
		int all = 0;
		for (MembersRole r : MembersRole.values()) {
			assertSame(r, MembersRole.parseStr(r.getListName()));
			assertEquals(1, Integer.bitCount(r.getListId()));
			assertEquals(0, all & r.getListId());
			all |= r.getListId();
		}
		assertEquals(3, MembersRole.FL.getListId() | MembersRole.AL.getListId());
	}

	@Test
	public void unknownGivesNull() {
		assertNull(MembersRole.parseStr("Owner"));
		assertNull(MembersRole.parseStr(null));
	}
}
