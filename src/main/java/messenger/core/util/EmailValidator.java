/*
 * Checks whether a string has the shape of an email address, using one precompiled regex.
 */
package messenger.core.util;

import java.util.regex.Pattern;

public final class EmailValidator {

	/** local part, "@", then dot-separated labels with at least one dot */
	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");

	private EmailValidator() {
	}

	public static boolean validate(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
