/*
 * Small numeric helpers: a digit check, lenient int parsing, random non-zero ids and fixed-width
 * hex. The ids all come from one shared Random.
 */
package messenger.core.util;

import java.util.Random;

public final class NumberUtils {

	private static final Random random = new Random();

	private NumberUtils() {
	}

	/**
	 * @return true when the text is not empty and every char is a digit
	 */
	public static boolean isDigits(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			// All-digit text can still be out of int range, for example "9999999999", so true here
			// does not promise that stringToInt parses it.
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * @return the int value of s, or defaultValue when s is null or not a number
	 */
	public static int stringToInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return a random positive int, never 0 (a zero id means "not set")
	 */
	public static int getIntRandom() {
		// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE
		// without overflow.
		return random.nextInt(Integer.MAX_VALUE) + 1;
	}

	/**
	 * @return the 32 bits of value as exactly 8 hex digits
	 */
	public static String toHexValue(int value) {
		// A negative value prints as its two's-complement bits, so -1 gives "ffffffff".
		return String.format("%08x", value);
	}
}
