/*
 * Pairs each presence with its three-letter protocol code and looks statuses up by that code.
 */
package messenger.core.addressbook;

/**
 * A user's presence, with its protocol code (e.g. NLN). toString() gives the code as well, so a
 * published status can be parsed back.
 */
public enum MsnUserStatus {
	ONLINE("NLN"),
	BUSY("BSY"),
	IDLE("IDL"),
	BE_RIGHT_BACK("BRB"),
	AWAY("AWY"),
	ON_THE_PHONE("PHN"),
	OUT_TO_LUNCH("LUN"),
	HIDE("HDN"),
	OFFLINE("FLN");

	private final String status;

	private MsnUserStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the protocol code, e.g. "NLN"
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the status with that protocol code, or null when the code is null or unknown
	 */
	public static MsnUserStatus parseStr(String s) {
		for (MsnUserStatus value : values()) {
			// The lookup compares the code, not the name: parseStr("NLN") gives ONLINE, while
			// parseStr("ONLINE") gives null.
			if (value.status.equals(s))
				return value;
		}
		return null;
	}

	@Override
	public String toString() {
		return status;
	}
}
