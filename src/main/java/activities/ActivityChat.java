/*
 * Shows the chat layout and, when a new intent reaches the running activity, makes that intent
 * current and hands it to the conversations fragment, which is found by its layout id.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.R;

import views.conversations.ConversationsFragment;

/**
 * Hosts the ConversationsFragment, which reads the contact to chat with from this activity's
 * intent. It is singleTop, so a later intent selects that contact's chat here.
 */
public class ActivityChat extends MessengerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's <fragment> tag lets the fragment inflate into a null container.
		setContentView(R.layout.activity_chat);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent() would keep returning the intent that first started the
		// activity.
		setIntent(intent);
		((ConversationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_conversations))
				.setActiveChatThread(intent);
	}
}
