package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	private static Calendar cal1 = Calendar.getInstance();
	private static Calendar cal2 = Calendar.getInstance();

	/**
	 * Returns the current date in the format yyyy-MM-dd HH.mm.ss
	 * @return the current date in the format yyyy-MM-dd HH.mm.ss
	 */
	public static String getDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		return dateFormat.format(new Date());
	}

	/**
	 * Synchronized because both timestamps are loaded into the two shared static calendars.
	 * Without the lock, concurrent calls would overwrite each other's fields mid-comparison.
	 */
	public synchronized static boolean sameDay(long timestamp1, long timestamp2) {
		cal1.setTimeInMillis(timestamp1);
		cal2.setTimeInMillis(timestamp2);
		return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
	}
}
