/*
 * Builds the about screen in code: a single TextView whose text is the about_text format filled
 * with the app name and version strings.
 */
package activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * The about screen: the application's name and version.
 */
public class InfoActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getString(R.string.about_text, getString(R.string.app_name), getString(R.string.app_version)));
		setContentView(text);
	}
}
