/*
 * Converts between MsnUserStatus values, small integer presence codes, and the string and drawable
 * resources used to show each presence. Several protocol states collapse into one code, so
 * converting to a code and back is lossy. For example, ON_THE_PHONE becomes BUSY (1), and
 * getMsnUserStatus(1) returns BUSY.
 */
package constants;

import com.actionbarsherlock.R;

import messenger.core.addressbook.MsnUserStatus;

public class Status {

	public static final int ONLINE = 0;
	public static final int BUSY = 1;
	public static final int AWAY = 2;
	public static final int HIDE = 3;
	public static final int OFFLINE = 4;
	public static final int IDLE = 5;

	/**
	 * Any status not listed, including null, falls through to ONLINE, because equals on a constant
	 * returns false for null.
	 */
	public static int getStatus(MsnUserStatus status) {
		int state;
		if (MsnUserStatus.ONLINE.equals(status)) {
			state = Status.ONLINE;
		} else if (MsnUserStatus.OFFLINE.equals(status)) {
			state = Status.OFFLINE;
		} else if ((MsnUserStatus.BUSY.equals(status))
				|| (MsnUserStatus.ON_THE_PHONE.equals(status))) {
			state = Status.BUSY;
		} else if ((MsnUserStatus.AWAY.equals(status))
				|| (MsnUserStatus.BE_RIGHT_BACK.equals(status))
				|| (MsnUserStatus.OUT_TO_LUNCH.equals(status))) {
			state = Status.AWAY;
		} else if (MsnUserStatus.HIDE.equals(status)) {
			state = Status.HIDE;
		} else if (MsnUserStatus.IDLE.equals(status)) {
			state = Status.IDLE;
		} else {
			state = Status.ONLINE;
		}

		return state;
	}

	/**
	 * IDLE shares the away icon, and unknown codes get the online icon.
	 */
	public static int getStatusResourceImage(int status) {
		int resource;

		switch (status) {
		case Status.ONLINE:
			resource = R.drawable.presence_online;
			break;

		case Status.BUSY:
			resource = R.drawable.presence_busy;
			break;

		case Status.AWAY:
			resource = R.drawable.presence_away;
			break;

		case Status.HIDE:
			resource = R.drawable.presence_invisible;
			break;

		case Status.OFFLINE:
			resource = R.drawable.presence_offline;
			break;

		case Status.IDLE:
			resource = R.drawable.presence_away;
			break;

		default:
			resource = R.drawable.presence_online;
		}

		return resource;
	}

	/**
	 * HIDE and OFFLINE share the offline bar, IDLE shares the away bar, and out-of-range codes get
	 * the online bar.
	 */
	public static int getStatusResourceImageBar(int status) {
		int resource;

		switch (status) {
		case Status.ONLINE:
			resource = R.drawable.status_online_bar;
			break;

		case Status.BUSY:
			resource = R.drawable.status_busy_bar;
			break;

		case Status.AWAY:
			resource = R.drawable.status_away_bar;
			break;

		case Status.HIDE:
			resource = R.drawable.status_offline_bar;
			break;

		case Status.OFFLINE:
			resource = R.drawable.status_offline_bar;
			break;

		case Status.IDLE:
			resource = R.drawable.status_away_bar;
			break;

		default:
			resource = R.drawable.status_online_bar;
		}

		return resource;
	}

	/**
	 * Codes outside 0 to 5 map to ONLINE, so no caller receives null.
	 */
	public static MsnUserStatus getMsnUserStatus(int status) {
		MsnUserStatus state;

		switch (status) {
		case ONLINE:
			state = MsnUserStatus.ONLINE;
			break;
		case BUSY:
			state = MsnUserStatus.BUSY;
			break;
		case AWAY:
			state = MsnUserStatus.AWAY;
			break;
		case HIDE:
			state = MsnUserStatus.HIDE;
			break;
		case OFFLINE:
			state = MsnUserStatus.OFFLINE;
			break;
		case IDLE:
			state = MsnUserStatus.IDLE;
			break;
		default:
			state = MsnUserStatus.ONLINE;
		}
		return state;
	}

	/**
	 * Gives the label string for a code. Unknown codes read as available.
	 */
	public static int getStatusResourceString(int status) {
		int resource;

		switch (status) {
		case Status.ONLINE:
			resource = R.string.available;
			break;

		case Status.BUSY:
			resource = R.string.busy;
			break;

		case Status.AWAY:
			resource = R.string.away;
			break;

		case Status.HIDE:
			resource = R.string.invisible;
			break;

		case Status.OFFLINE:
			resource = R.string.disconnected;
			break;

		case Status.IDLE:
			resource = R.string.idle;
			break;

		default:
			resource = R.string.available;
		}

		return resource;
	}

}
