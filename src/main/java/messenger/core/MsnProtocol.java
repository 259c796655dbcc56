/*
 * Lists the supported versions and maps a VER token back to a version by its enum name.
 */
package messenger.core;

/**
 * The notification-server protocol versions the client speaks. toString() gives the token sent
 * in VER.
 */
public enum MsnProtocol {
	MSNP21;

	/**
	 * @return the versions to offer in VER, preferred first
	 */
	public static MsnProtocol[] getAllSupportedProtocol() {
		return values();
	}

	/**
	 * @return the version with that token, or null when the token is null or unknown (e.g. "CVR0")
	 */
	public static MsnProtocol parseStr(String s) {
		for (MsnProtocol value : values()) {
			// The match is on the constant name and is case-sensitive, so "msnp21" is not found.
			if (value.name().equals(s))
				return value;
		}
		return null;
	}
}
