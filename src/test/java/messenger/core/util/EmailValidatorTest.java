/*
 * Checks EmailValidator.validate against one address with dots, a plus tag and subdomains, and
 * against a set of malformed inputs that must all be refused.
 */
package messenger.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailValidatorTest {

	@Test
	public void acceptsAddress() {
		assertTrue(EmailValidator.validate("alice.b+im@mail.example.com"));
	}

	@Test
	public void refusesMalformed() {
		// Each input is also the assertion message, so a failure names the wrongly accepted
		// string; null and empty are included to show validate returns false rather than throwing.
		for (String s : new String[] { null, "", "alice", "alice@", "@example.com", "alice@example",
				"al ice@example.com", "alice@@example.com", "alice@example..com", "alice@-x.com" })
			assertFalse(s, EmailValidator.validate(s));
	}
}
