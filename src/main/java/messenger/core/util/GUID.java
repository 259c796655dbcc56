/*
 * Wraps java.util.UUID so that GUIDs parse from loose text and print in one canonical form.
 * parseGUID requires exactly 8-4-4-4-12 hex digits through FORMAT before it builds the UUID.
 */
package messenger.core.util;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A GUID such as an endpoint id. The text form is upper case and has no braces; parsing ignores
 * case and optional braces, and equality is by value.
 */
public final class GUID {

	private static final Pattern FORMAT = Pattern.compile(
			"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private final UUID uuid;

	private GUID(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the GUID, or null when the text is null or not a GUID
	 */
	public static GUID parseGUID(String guid) {
		if (guid == null)
			return null;
		String s = guid.trim();
		// Braces are stripped only as a pair, so "{" followed by a GUID without a closing brace
		// keeps the brace and then fails FORMAT.
		if (s.startsWith("{") && s.endsWith("}"))
			s = s.substring(1, s.length() - 1);
		if (!FORMAT.matcher(s).matches())
			return null;
		return new GUID(UUID.fromString(s));
	}

	/**
	 * All-zero value, equal to every other empty GUID; it prints as
	 * 00000000-0000-0000-0000-000000000000.
	 */
	public static GUID createEmptyGuid() {
		return new GUID(new UUID(0, 0));
	}

	public static GUID createRandomGuid() {
		return new GUID(UUID.randomUUID());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUID && uuid.equals(((GUID) o).uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		// Locale.US keeps the casing rules the same whatever the device locale.
		return uuid.toString().toUpperCase(Locale.US);
	}
}
