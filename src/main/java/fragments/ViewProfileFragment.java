/*
 * Shows one contact's profile in a dialog: avatar, name, id, status, personal message, current
 * media and the endpoints where the contact is signed in. onCreate reads the lookup keys from the
 * arguments, and onCreateView inflates and binds the views. initializeContent must run after that,
 * because it looks up the contact, registers a listener and fills those views. ContactListListener
 * reacts to contact events by posting the matching refresh method to the UI thread, and
 * destroyContent unregisters it.
 */
package fragments;

import activities.MessengerInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.List;

import messenger.core.MsnObject;
import messenger.core.addressbook.ClientCapabilities;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserEndpoint;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.GUID;

public class ViewProfileFragment extends MessengerDialogFragment {

	/**
	 * Both come from the fragment arguments: addressBookId ("abId") is the lookup key for the
	 * contact, and id ("id") is the name shown if no contact is found.
	 */
	private String id, addressBookId;
	/**
	 * Stays null until initializeContent finds the contact, and stays null if that lookup misses;
	 * every refresh method checks it before use.
	 */
	private MsnContact contact;

	private TextView textViewName;
	private TextView textViewId;
	private TextView textViewStatus;
	private LinearLayout linearLayoutPersonalMessage;
	private TextView textviewPersonalMessageText;
	private TextView textviewPersonalMessage;
	private LinearLayout linearLayoutListening;
	private TextView textviewListeningText;
	private TextView textviewListening;
	private TextView textviewSignedInText;
	private ListView listviewSignedIn;
	/**
	 * The same instance registered in initializeContent must be handed back in destroyContent to
	 * unregister it.
	 */
	private ContactListListener contactListListener;
	private QuickContactBadge quickContactBadgeAvatar;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle, or getArguments() returns null
		// and this line throws.
		addressBookId = getArguments().getString("abId");
		id = getArguments().getString("id");
		
		// Selects a dialog style with no title bar; it is set in onCreate so it takes effect
		// before the dialog is built.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Light_Title_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
		View mainView = inflater.inflate(R.layout.fragment_view_profile, null);

		quickContactBadgeAvatar = (QuickContactBadge) mainView.findViewById(R.id.quickContactBadgeAvatar);
		textViewName = (TextView)mainView.findViewById(R.id.textViewName);
		textViewId = (TextView)mainView.findViewById(R.id.textViewId);
		textViewStatus = (TextView)mainView.findViewById(R.id.textViewStatus);
		linearLayoutPersonalMessage = (LinearLayout)mainView.findViewById(R.id.linearLayoutPersonalMessage);
		textviewPersonalMessageText = (TextView)mainView.findViewById(R.id.textViewPersonalMessageText);
		textviewPersonalMessage = (TextView)mainView.findViewById(R.id.textViewPersonalMessage);
		linearLayoutListening = (LinearLayout)mainView.findViewById(R.id.linearLayoutListening);
		textviewListeningText = (TextView)mainView.findViewById(R.id.textViewListeningText);
		textviewListening = (TextView)mainView.findViewById(R.id.textViewListening);
		textviewSignedInText = (TextView)mainView.findViewById(R.id.textViewSignedInText);
		listviewSignedIn = (ListView)mainView.findViewById(R.id.listviewSignedIn);
		
		// The font is loaded from the app assets each time the view is created, and only the three
		// section headings use it.
		Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Sansation_Regular.ttf");
		textviewPersonalMessageText.setTypeface(myTypeface);
		textviewListeningText.setTypeface(myTypeface);
		textviewSignedInText.setTypeface(myTypeface);

		return mainView;
	}
	
	/**
	 * Hides both the heading and the row when there is no contact or its current media is null or
	 * "", so no empty section is left on screen.
	 */
	private void refreshListening() {
		String currentMedia = null;
		
		if(contact != null)
			currentMedia = contact.getCurrentMedia();
		
		if(currentMedia != null && !("").equals(currentMedia)) {
			textviewListening.setText(currentMedia);
			textviewListening.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_headset, 0, 0, 0);
			
			textviewListeningText.setVisibility(View.VISIBLE);
			linearLayoutListening.setVisibility(View.VISIBLE);
		} else {
			textviewListeningText.setVisibility(View.GONE);
			linearLayoutListening.setVisibility(View.GONE);
		}
	}
	
	private void refreshPersonalMessage() {
		String personalMessage = null;
		
		if(contact != null)
			personalMessage = contact.getPersonalMessage();
		
		if(personalMessage != null && !("").equals(personalMessage)) {
			// The message is parsed as HTML after emoticon codes are replaced. The same getter
			// supplies the emoticon images, and any markup in the message is encoded by it, so it
			// shows as text.
			textviewPersonalMessage.setText(Html.fromHtml(getEmoticonGetter().replaceEmoticons(personalMessage),getEmoticonGetter(),null));
			
			textviewPersonalMessageText.setVisibility(View.VISIBLE);
			linearLayoutPersonalMessage.setVisibility(View.VISIBLE);
		} else {
			textviewPersonalMessageText.setVisibility(View.GONE);
			linearLayoutPersonalMessage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a new SessionAdapter on every call from the contact's current endpoint list, so the
	 * list is replaced wholesale rather than updated in place. An empty or null list hides the
	 * heading and the list.
	 */
	private void refreshEndpoints() {
		List<MsnUserEndpoint> endpoints = null;
		
		if(contact != null)
			endpoints = contact.getEndpoints();
		
		if(endpoints != null && endpoints.size() > 0) {
			listviewSignedIn.setAdapter(new SessionAdapter(getActivity(), R.layout.row_session, endpoints));
			
			textviewSignedInText.setVisibility(View.VISIBLE);
			listviewSignedIn.setVisibility(View.VISIBLE);
		}else{
			textviewSignedInText.setVisibility(View.GONE);
			listviewSignedIn.setVisibility(View.GONE);
		}
	}

	private void refreshStatus() {
		// With no contact the status shows as offline; otherwise the contact's status is first
		// mapped to a Status int, which then selects both the text resource and the icon.
		int status = Status.OFFLINE;
		
		if(contact != null)
			status = Status.getStatus(contact.getStatus());
		
		textViewStatus.setText(Status.getStatusResourceString(status));
		textViewStatus.setCompoundDrawablesWithIntrinsicBounds(Status.getStatusResourceImage(status), 0, 0, 0);
	}

	private void refreshDisplayName() {
		// Falls back to the raw id when no contact is set, and runs the same emoticon replacement
		// and HTML parsing as the personal message.
		String name = contact != null?contact.getName():id;
		textViewName.setText(Html.fromHtml(getEmoticonGetter().replaceEmoticons(name),getEmoticonGetter(),null));
	}

	private void refreshDisplayPicture() {
		if(contact != null) {
			// The true arguments make the badge defer its address-book lookup until it is tapped,
			// so the email and phone lookups add no work at bind time.
			getDisplayPictureManager().loadImage(contact, quickContactBadgeAvatar);
			quickContactBadgeAvatar.assignContactFromEmail(contact.getEmail(), true);
			quickContactBadgeAvatar.assignContactFromPhone(contact.getPhoneNumber(), true);
		}
	}

	@Override
	public void initializeContent(MessengerInterface messengerInterface) {
		// The contact is found by its address book id through the messenger's contact list, and
		// the result may be null.
		contact = messengerInterface.getMessenger().getAddressBook().getContactList().getContactByAddressBookId(addressBookId);

		// The listener is registered whether or not the contact was found.
		contactListListener = new ContactListListener();
		messengerInterface.registerContactListListener(contactListListener);

		// If the contact is missing, none of the refresh methods run, so the views keep what the
		// layout defines.
		if(contact != null) {
			textViewId.setText(contact.getId());

			refreshDisplayPicture();

			refreshDisplayName();

			refreshStatus();

			refreshPersonalMessage();

			refreshListening();

			refreshEndpoints();
		}
	}

	@Override
	public void destroyContent(MessengerInterface messengerInterface) {
		messengerInterface.unRegisterContactListListener(contactListListener);
	}

	/**
	 * Each override wraps its refresh in runOnUiThread because the refresh methods change views,
	 * which Android allows only on the UI thread. Callbacks that pass an MsnContact refresh only
	 * when it equals the contact shown here.
	 */
	private class ContactListListener extends MsnContactListAdapter {

		@Override
		public void contactCurrentMediaChanged(
				MsnMessenger messenger, MsnContact contact) {

			// The parameter shadows the field, so the shown contact has to be reached as
			// ViewProfileFragment.this.contact.
			if(contact != null && contact.equals(ViewProfileFragment.this.contact))
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshListening();
					}
				});
		}

		@Override
		public void contactDisplayPictureChanged(MsnMessenger messenger,
												 MsnContact contact) {
			if(contact != null && contact.equals(ViewProfileFragment.this.contact))
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshDisplayPicture();
					}});
		}

		@Override
		public void contactEndPointDataChanged(MsnMessenger messenger,
				MsnUser user) {
			
			// This condition checks only that a contact is shown, not the user argument, so any
			// endpoint change refreshes the list while a contact is displayed.
			if(ViewProfileFragment.this.contact != null && ViewProfileFragment.this.contact.equals(ViewProfileFragment.this.contact))
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					refreshEndpoints();
				}
			});
		}

		@Override
		public void contactEndPointRemoved(MsnMessenger messenger,
										   MsnUser user, GUID guid, ClientCapabilities.CapabilityType type) {
			
			if(ViewProfileFragment.this.contact != null && ViewProfileFragment.this.contact.equals(ViewProfileFragment.this.contact))
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					refreshEndpoints();
				}
			});
		}

		@Override
		public void contactPersonalMessageChanged(
				MsnMessenger messenger, MsnContact contact) {

			if(contact != null && contact.equals(ViewProfileFragment.this.contact))
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshPersonalMessage();
					}
				});
		}

		@Override
		public void contactStatusChanged(MsnMessenger messenger,
										 MsnContact contact) {
			if(contact != null && contact.equals(ViewProfileFragment.this.contact))
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshStatus();
					}});
		}
		
		/**
		 * The two overloads, one for an MsnObject and one for a Bitmap, both reload the picture
		 * through refreshDisplayPicture.
		 */
		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger,
				MsnUser user, MsnObject msnObject) {
			if(ViewProfileFragment.this.contact != null && ViewProfileFragment.this.contact.equals(ViewProfileFragment.this.contact))
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshDisplayPicture();
					}});
		}

		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger,
				MsnUser user, Bitmap bitmap) {
			if(ViewProfileFragment.this.contact != null && ViewProfileFragment.this.contact.equals(ViewProfileFragment.this.contact))
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						refreshDisplayPicture();
					}});
		}
	}
	
	/**
	 * Renders one row per endpoint, labelled phone, web or computer.
	 */
	private class SessionAdapter extends ArrayAdapter<MsnUserEndpoint>{
	    private final LayoutInflater inflater;
	    
		public SessionAdapter(Context context, int textViewResourceId, List<MsnUserEndpoint> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView (int position, View convertView, ViewGroup parent){
			// A recycled row is reused as is, and a new one is inflated only when none is passed
			// in.
			if (convertView == null)
			    convertView = this.inflater.inflate(R.layout.row_session, null);
			
			MsnUserEndpoint endpoint = getItem(position);
			
			// The cast requires the root of row_session to be a TextView.
			TextView statusText = (TextView)convertView;
			
			// Mobile is tested before web, so an endpoint that has both is shown as a phone, and
			// one with neither is shown as a computer.
			if(endpoint.containsMobileEndpoint()){
				statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone, 0, 0, 0);
				statusText.setText(R.string.phone);
			}else if(endpoint.containsWebEndpoint()){
				statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_web, 0, 0, 0);
				statusText.setText(R.string.web_messenger);
			}else{
				statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer, 0, 0, 0);
				statusText.setText(R.string.computer);
			}
			
			return convertView;
		}
		
	}
}
