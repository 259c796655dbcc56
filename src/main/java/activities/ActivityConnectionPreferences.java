/*
 * Shows the connection settings screen, built entirely from the activity_connection_preferences
 * preference definitions.
 */
package activities;

import android.os.Bundle;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class ActivityConnectionPreferences extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.activity_connection_preferences);
	}
}
