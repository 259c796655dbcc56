/*
 * Keeps header lines in a LinkedHashMap keyed by the lower-cased name. The name is stored as first
 * given next to the value, so output keeps that spelling. addProperties feeds parsed lines into
 * setProperty and toString writes them back with CRLF endings, so a parsed block round-trips.
 */
package messenger.core.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered block of "Key: Value" header lines (MIME or SLP). Keys are matched without regard
 * to case; setting a key that is already there replaces its value in place.
 */
public class StringHolder {

	/** lower case key -> {key as first set, value}, in insertion order */
	private final Map<String, String[]> properties = new LinkedHashMap<String, String[]>();

	public void setProperty(String key, String value) {
		// A later set that differs only in case, such as "content-type" after "Content-Type",
		// updates the value but keeps the first spelling. A null key throws NullPointerException
		// here.
		String[] entry = properties.get(key.toLowerCase(Locale.US));
		if (entry != null)
			entry[1] = value;
		else
			properties.put(key.toLowerCase(Locale.US), new String[] { key, value });
	}

	public void setProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	/**
	 * @return the value, or null when the key is absent
	 */
	public String getProperty(String key) {
		String[] entry = properties.get(key.toLowerCase(Locale.US));
		return entry == null ? null : entry[1];
	}

	/**
	 * Adds every "Key: Value" line of text (split at the first colon, both sides trimmed). Blank
	 * lines and lines without a colon are skipped, so a header block and the body after it are
	 * both read. A null text adds nothing.
	 */
	public void addProperties(String text) {
		if (text == null)
			return;
		// Accepts both LF and CRLF line endings.
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			// colon > 0 rejects a line that starts with ':' because its key would be empty. The
			// value keeps any later colons, so "Via: a:b" gives "a:b".
			if (colon > 0)
				setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
	}

	/**
	 * @return one "Key: Value\r\n" line per property, in insertion order
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String[] entry : properties.values())
			sb.append(entry[0]).append(": ").append(entry[1]).append("\r\n");
		return sb.toString();
	}
}
