/*
 * Reads and writes two strings in a private SharedPreferences file: the account to sign in
 * automatically and the last account used. Each setter uses commit, so the write is done when it
 * returns. Storing null removes the key, and the getter then returns its null default.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login screen's own settings, kept in a private file apart from the settings screen's keys.
 */
public class ApplicationPreferences {

	private static final String PREFERENCES_FILE = "application_preferences";
	private static final String SIGN_IN_AUTOMATICALLY_USER = "sign_in_automatically_user";
	private static final String LAST_USER_ID = "last_user_id";

	private final SharedPreferences prefs;

	public ApplicationPreferences(Context context) {
		this.prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * @return the account signed in at start, or null
	 */
	public String getSignInAutomaticallyUser() {
		return prefs.getString(SIGN_IN_AUTOMATICALLY_USER, null);
	}

	/**
	 * @param user the account, or null to sign in to none
	 */
	public void setSignInAutomatically(String user) {
		prefs.edit().putString(SIGN_IN_AUTOMATICALLY_USER, user).commit();
	}

	public String getLastUserId() {
		return prefs.getString(LAST_USER_ID, null);
	}

	public void setLastUserId(String user) {
		prefs.edit().putString(LAST_USER_ID, user).commit();
	}
}
