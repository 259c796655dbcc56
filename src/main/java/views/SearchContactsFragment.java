package views;

import activities.MessengerInterface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;

import fragments.MessengerFragment;
import fragments.OnContactSelectedListener;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.impl.MsnMessenger;

/** This class shows the contacts matching a search text
 * 
 * 
 */
public class SearchContactsFragment extends MessengerFragment implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

	private ContactListListener	       contactListListener;
	private SearchContactsAdapter          adapter;
	private OnContactSelectedListener      contactCallback;
	private ListView					       listView;
	private EditText 				       editText;

	/** Class that implements all contact list listeners */
	private class ContactListListener extends MsnContactListAdapter {

		@Override
		public void contactDisplayPictureChanged(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger, final MsnUser user, MsnObject object) {
			refreshContactView(user);
		}

		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger, final MsnUser user, final Bitmap bitmap) {

			listView.post(new Runnable() {
				@Override
				public void run() {

					// Get the view
					View view = listView.findViewWithTag(user);
					if (view != null) {
						QuickContactBadge badge = (QuickContactBadge) view.findViewById(R.id.row_friend_quickContact);
						// Set new bitmap
						badge.setImageBitmap(bitmap);
					}
				}
			});
		}

		@Override
		public void contactBlock(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		@Override
		public void contactUnblock(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		@Override
		public void contactFriendlyNameChanged(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		@Override
		public void contactPersonalMessageChanged(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		@Override
		public void contactStatusChanged(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}
	}
	
	private class OnChangedText implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if(adapter != null)
				adapter.getFilter().filter(s);
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
	
	private class OnEditTextSelected implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			
			if(hasFocus) {
				contactCallback.onFullScreenRequired();
			}			
			else {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				contactCallback.onFullScreenNotRequired();
			}
				
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {			
			contactCallback = (OnContactSelectedListener) activity;		
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnContactSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactListListener = new ContactListListener();
	}
	
	public void search(String newText) {
		editText.setText(newText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.search_contacts_fragment, null);

		// Get the listview
		listView = (ListView) mainView.findViewById(R.id.search_contacts_listview);
		editText = (EditText) mainView.findViewById(R.id.search_contacts_edittext);
		registerForContextMenu(listView);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);

		// Get the empty view
		RelativeLayout empty = (RelativeLayout)mainView.findViewById(android.R.id.empty);
		
		// Set empty view to ListView
		listView.setEmptyView(empty);
		
		return mainView;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() < 100) {
			return super.onContextItemSelected(item);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			MsnContact contact = (MsnContact) info.targetView.getTag();			
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			MsnContact contact = (MsnContact) info.targetView.getTag();
			if (contact.getMemberType() == Member.MemberType.FaceBookMember)
				menu.setHeaderTitle(contact.getDisplayName());
			else
				menu.setHeaderTitle(contact.getId().toString());

			getMessenger().isChatThreadOpen(contact);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshContactList() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void refreshContactView(final MsnUser user) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			MsnContact contact  = (MsnContact) v.getTag();
			contactCallback.onContactSelected(contact);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void destroyContent(MessengerInterface messengerInterface) {
		messengerInterface.unRegisterContactListListener(contactListListener);
	}

	@Override
	public void initializeContent(MessengerInterface messengerInterface) {
		
		adapter = new SearchContactsAdapter(getActivity(), messengerInterface);
		listView.setAdapter(adapter);
		
		// Register contact list listener
		messengerInterface.registerContactListListener(contactListListener);
		
		editText.addTextChangedListener(new OnChangedText());
		editText.setOnFocusChangeListener(new OnEditTextSelected());
	}
}
