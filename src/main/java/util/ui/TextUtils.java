/*
 * Formats byte counts for display.
 */
package util.ui;

public final class TextUtils {

	/**
	 * @param si true for units of 1000 (kB, MB), false for units of 1024 (KiB, MiB)
	 * @return e.g. "1.5 kB" or "900 B"
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp is the power of the unit that fits, so 1536 with units of 1024 gives exp 1 and "1.5
		// KiB". Counts below one unit return earlier, because exp 0 would index before the
		// prefixes.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
	}
}
