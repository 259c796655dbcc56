/*
 * A dialog for changing the owner's presence. It has three parts: a status list, a list of the
 * owner's signed-in sessions that can be closed, and a Facebook on/off box stored in the messenger
 * preferences. onCreateView builds the views and click handlers. initializeContent fills them from
 * the owner, creates the session adapter and registers a contact-list listener. That listener
 * rebuilds the session list or updates the selected status on the UI thread. destroyContent
 * unregisters it.
 */
package views;

import activities.MessengerInterface;

import adapters.StatusAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;

import constants.Status;

import fragments.MessengerDialogFragment;

import java.util.Arrays;
import java.util.List;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.owner.MsnPrivateEndpointData;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.impl.MsnMessenger;

public class ChangeStatusFragment extends MessengerDialogFragment{

	/**
	 * Built in onCreateView and used from initializeContent and the listener.
	 */
	private StatusAdapter statusAdapter;
	/**
	 * Replaced with a new adapter each time the owner's endpoint data changes.
	 */
	private SessionAdapter sessionAdapter;
	private ContactListListener contactListListener;
	
	private ListView listviewSessions;
	private ListView listViewStatus;
	private CheckBox checkboxFacebook;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View mainView = inflater.inflate(R.layout.change_status_dialog, null);

		listViewStatus = (ListView) mainView.findViewById(R.id.listViewStatus);
		checkboxFacebook = (CheckBox) mainView.findViewById(R.id.checkBoxFacebook);
		listviewSessions = (ListView) mainView.findViewById(R.id.listViewSessions);

		/* Instantiate the status adapter and set it to the listview */
		statusAdapter = new StatusAdapter(getActivity());
		listViewStatus.setAdapter(statusAdapter);		
		listViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Connected: the tapped status is applied. Disconnected: a login starts unless the
				// messenger is already reconnecting or signing in, and in that case a toast
				// reports the disconnection.
				if(isMessengerConnected()){
					MsnUserStatus status = (MsnUserStatus) (view.getTag());
					if(getMessenger() != null){
						getMessenger().getOwner().changeStatus(status);
					}
				}else{
					if(getMessenger() != null && !getMessenger().isInState(MsnMessenger.MessengerStatus.RECONNECTING) && !getMessenger().isInState(MsnMessenger.MessengerStatus.SIGNING_IN)){
						getMessenger().login();
					}else{
						Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		listviewSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each session row's tag holds its endpoint, set in SessionAdapter.getView.
				MsnPrivateEndpointData enpoint = (MsnPrivateEndpointData) (view.getTag());
				if(getMessenger() != null){
					// While connected, any session can be logged out. While disconnected, only the
					// row whose GUID matches this machine works; any other row shows a toast.
					if(isMessengerConnected()){
						getMessenger().logout(enpoint.getGUID());
					}else if(getMessenger().getMachineGUID().equals(enpoint.getGUID())){
						getMessenger().logout(enpoint.getGUID());
					}else{
						Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		checkboxFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(getMessenger() != null){
					/* Set the preference */
					SharedPreferences.Editor preferencesEditor = getMessenger().getPreferences().edit();
					// initializeContent reads this key back, with true as the default; signInFacebook
					// checks it, so it is saved first.
					preferencesEditor.putBoolean("network_facebook", isChecked);
					// commit writes the value before the sign-in or sign-out call reads it.
					preferencesEditor.commit();
					if(isChecked)
						getMessenger().getAddressBook().signInFacebook();
					else
						getMessenger().getAddressBook().signOutFacebook();
				}
			}
		});
		getDialog().setTitle(R.string.status);
		return mainView;
	}

	public void initializeContent(MessengerInterface messengerInterface){
		// Marks the owner's current status as selected and redraws the visible rows.
		statusAdapter.setSeletect(Status.getStatus(getMessenger().getOwner().getStatus()));
		listViewStatus.invalidateViews();
		
		// Sessions come from the owner's endpoint array. Arrays.asList gives a fixed-size list
		// backed by that array.
		sessionAdapter = new SessionAdapter(getActivity(), R.layout.row_session, Arrays.asList(getMessenger().getOwner().getAllPrivateEndpointData()));

		listviewSessions.setAdapter(sessionAdapter);
		
		this.contactListListener = new ContactListListener();
		// Registered only after sessionAdapter exists, so the listener's rebuild does not run
		// before the first adapter.
		messengerInterface.registerContactListListener(this.contactListListener);

		FacebookGroup fbGroup = getMessenger().getAddressBook().getContactList().getFacebookGroup();
		// The box is disabled when there is no Facebook group or the owner is hidden (HIDE).
		if(fbGroup == null || (MsnUserStatus.HIDE.equals(getMessenger().getOwner().getStatus()))){
			checkboxFacebook.setEnabled(false);
		}
		boolean facebook = getMessenger().getPreferences().getBoolean("network_facebook", true);		
		// The stored choice defaults to true. Because the change listener is already attached,
		// setChecked fires it whenever the value differs from the box's current state. That
		// commits the preference again and signs Facebook in or out.
		checkboxFacebook.setChecked(facebook);
	}
	
	public void destroyContent(MessengerInterface messengerInterface){
		messengerInterface.unRegisterContactListListener(this.contactListListener);
	}
	
	private class ContactListListener extends MsnContactListAdapter{
		
		public void ownerPrivateEndPointDataChanged(MsnMessenger messenger) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					sessionAdapter = new SessionAdapter(getActivity(), R.layout.row_session, Arrays.asList(getMessenger().getOwner().getAllPrivateEndpointData()));
					listviewSessions.setAdapter(sessionAdapter);
				}
			});
		}

		public void ownerStatusChanged(final MsnMessenger messenger) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					MsnUserStatus userStatus = messenger.getOwner().getStatus();
					statusAdapter.setSeletect(Status.getStatus(userStatus));
					statusAdapter.notifyDataSetChanged();
					
					// The enabled state is updated only when a Facebook group exists; without one,
					// the box keeps its current state.
					FacebookGroup fbGroup = messenger.getAddressBook().getContactList().getFacebookGroup();
					if(fbGroup != null){
						checkboxFacebook.setEnabled(!MsnUserStatus.HIDE.equals(userStatus));
					}
				}
			});

		}
	}
	
	/**
	 * One row per owner endpoint. Its tag carries the endpoint for the session click handler.
	 */
	private class SessionAdapter extends ArrayAdapter<MsnPrivateEndpointData>{
		private final LayoutInflater inflater;

		public SessionAdapter(Context context, int textViewResourceId, List<MsnPrivateEndpointData> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycles convertView when given; a row is inflated only when there is none.
			if(view == null) {
				/* Needs to be recreated */
				view = inflater.inflate(R.layout.row_session, null);
			}

			/* Get the new MsnPrivateEndPointData */
			MsnPrivateEndpointData endpoint = getItem(position);

			// The root of row_session is used directly as the text view, so it must be a TextView.
			TextView statusText = (TextView) view;
			statusText.setTag(endpoint);
			// This machine's own session is shown as a centred "close this session" row with no
			// icons.
			if(endpoint.getGUID().equals(getMessenger().getMachineGUID())){
				statusText.setText(R.string.close_this_session);
				statusText.setGravity(Gravity.CENTER);
				statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else{
				statusText.setText(endpoint.getName());
				statusText.setGravity(Gravity.LEFT);
				// Other sessions show their name, a device icon on the left and a cancel icon on
				// the right. Mobile is checked before web, so an endpoint with both shows the
				// phone icon.
				if(endpoint.containsMobileEndpoint()){
					statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone, 0, R.drawable.ic_cancel, 0);
				}else if(endpoint.containsWebEndpoint()){
					statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_web, 0, R.drawable.ic_cancel, 0);
				}else{
					statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer, 0, R.drawable.ic_cancel, 0);
				}
			}


			return view;
		}
	}
}
