/*
 * Builds the main screen as a four-page ViewPager and handles its options menu. onAttachFragment
 * keeps a reference to the contact list page so the add-contact item can reach it. Selecting a
 * contact starts ActivityChat with the contact's id and member type code. Signing out starts the
 * logout on a new thread, then stops the messenger service and returns to the login screen without
 * waiting for it.
 */
package activities;

import adapters.MainScreenViewPagerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fragments.OnContactSelectedListener;

import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.impl.MsnMessenger;

import services.MessengerService;

import views.ActiveConversationsFragment;
import views.ChangeStatusFragment;
import views.ContactListFragment;
import views.OwnerStatusFragment;
import views.SearchContactsFragment;
import views.conversations.ConversationsFragment;

/**
 * The main screen: own status, contacts, open conversations and search, one page each. Its menu
 * reaches the settings, the status dialog, adding a contact, signing out and the about screen.
 */
public class MainActivity extends MessengerActivity implements OnContactSelectedListener {

	/**
	 * Set when the contact list page attaches and null until then, which the add-contact item
	 * checks.
	 */
	private ContactListFragment contactListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MainScreenViewPagerAdapter adapter = new MainScreenViewPagerAdapter(this);
		adapter.addTab(getString(R.string.status), "status", OwnerStatusFragment.class, null);
		adapter.addTab(getString(R.string.contacts), "contacts", ContactListFragment.class, null);
		adapter.addTab(getString(R.string.conversations), "conversations", ActiveConversationsFragment.class, null);
		adapter.addTab(getString(R.string.search), "search", SearchContactsFragment.class, null);

		ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
		// The lists' context menus share this activity, so every page is kept alive.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(adapter);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The pages are created by the pager adapter, not here, so this hook is where the activity
		// learns of the contact list fragment.
		if (fragment instanceof ContactListFragment)
			contactListFragment = (ContactListFragment) fragment;
	}

	public void onContactSelected(MsnContact selectedContact) {
		// The same extras as the new-message notification.
		Intent intent = new Intent(this, ActivityChat.class);
		intent.putExtra(ConversationsFragment.INTENT_CONTACT_ID, selectedContact.getId());
		// The id and the member type code are passed together under the keys ConversationsFragment
		// reads back.
		intent.putExtra(ConversationsFragment.INTENT_CONTACT_TYPE, selectedContact.getMemberType().getCode());
		startActivity(intent);
	}

	/**
	 * Lets a page take the whole screen by hiding the action bar; onFullScreenNotRequired shows it
	 * again.
	 */
	public void onFullScreenRequired() {
		getSupportActionBar().hide();
	}

	public void onFullScreenNotRequired() {
		getSupportActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this, ActivityPreferences.class));
				return true;
			case R.id.menu_change_status:
				new ChangeStatusFragment().show(getSupportFragmentManager(), "changeStatus");
				return true;
			case R.id.menu_add_contact:
				// Until the contact list page has attached, the item does nothing but still
				// reports the event as handled.
				if (contactListFragment != null)
					contactListFragment.showAddContactPopup();
				return true;
			case R.id.menu_sign_out:
				// The logout talks to the server, so it runs off the UI thread.
				final MsnMessenger messenger = getMessenger();
				if (messenger != null) {
					new Thread() {
						public void run() {
							messenger.logout();
						}
					}.start();
				}
				// These steps do not wait for the logout thread: the service is stopped, the login
				// screen is started and this activity finishes right away.
				stopService(new Intent(this, MessengerService.class));
				startActivity(new Intent(this, ActivityLogin.class));
				finish();
				return true;
			case R.id.menu_info:
				startActivity(new Intent(this, InfoActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
