/*
 * Shows the signed-in owner's name, personal message, avatar and a status-colored bar, plus a list
 * that mixes status choices with signed-in endpoints and a Facebook on/off box. onCreateView binds
 * the views and their click handlers, and initializeContent must follow it: it registers a
 * contact-list listener, fills the views and builds the list adapter, while destroyContent
 * unregisters that listener. Messenger callbacks on the listener push refreshes onto the UI thread
 * through view posts or runOnUiThread. A new avatar comes from the camera or the gallery through
 * onActivityResult, then a worker thread resizes, crops and JPEG-compresses it before handing the
 * bytes to the owner.
 */
package views;

import activities.MessengerInterface;

import adapters.SessionAdapterMix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;

import constants.Status;

import fragments.MessengerFragment;

import java.io.ByteArrayOutputStream;
import java.util.List;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.owner.MsnPrivateEndpointData;
import messenger.core.buffer.DisplayPictureManager;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.BitmapProcessor;

public class OwnerStatusFragment extends MessengerFragment {
	
	private LinearLayout userStatusColor;
	private TextView ownerName;
	private TextView ownerPersonalMessage;
	private QuickContactBadge userAvatar;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera shot; any
	 * other code is ignored there.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 0;
	public static final int ACTIVITY_TAKE_PICTURE = 2;
	/**
	 * Kept so destroyContent can unregister the same instance that initializeContent registered.
	 */
	private ContactListListener contactListListener;
	private ListView listViewStatus;
	private LinearLayout linearFacebook;
	private CheckBox checkboxFacebook;
	/**
	 * Created only in initializeContent, so it is null before that; the listener callbacks and
	 * status selection rely on it.
	 */
	private SessionAdapterMix statusAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mainView = inflater.inflate(R.layout.owner_status_fragment, null);		
		this.userStatusColor = (LinearLayout)mainView.findViewById(R.id.linear_user_status);
		this.ownerName = (TextView) mainView.findViewById(R.id.owner_name);		
		this.ownerPersonalMessage = (TextView) mainView.findViewById(R.id.owner_personal_message);	
		this.userAvatar = (QuickContactBadge)mainView.findViewById(R.id.quickcontactbadge_user_avatar);
		this.listViewStatus = (ListView) mainView.findViewById(R.id.listViewStatus);
		this.linearFacebook = (LinearLayout) mainView.findViewById(R.id.linearFacebook);
		this.checkboxFacebook = (CheckBox) mainView.findViewById(R.id.checkBoxFacebook);
		this.userAvatar.setOnClickListener(new OnAvatarClick());
		this.userStatusColor.setOnClickListener(new OnPersonalClick());
		this.listViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first four rows are statuses, the rest are signed-in endpoints
				if(position<4){
					// When connected, tapping a status changes it; when disconnected, the same tap
					// starts a login unless one is already under way, since a second login during
					// RECONNECTING or SIGNING_IN is not started.
					if(isMessengerConnected()){
						// The row's tag is cast straight to MsnUserStatus, so the adapter must tag
						// each of the first four rows with one.
						MsnUserStatus status = (MsnUserStatus)view.getTag();
						if(getMessenger()!=null){
							getMessenger().getOwner().changeStatus(status);
						}
					}					
					else{
						if(getMessenger() !=null 
								&& !getMessenger().isInState(MsnMessenger.MessengerStatus.RECONNECTING) 
								&& !getMessenger().isInState(MsnMessenger.MessengerStatus.SIGNING_IN))
							getMessenger().login();
						else
							Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();						
					}
				}
				else{
					// Rows from the fifth on must carry an MsnPrivateEndpointData tag; its GUID
					// picks which session to close.
					MsnPrivateEndpointData enpoint = (MsnPrivateEndpointData)view.getTag();
					if(getMessenger() != null){
						// While connected any endpoint can be logged out; while disconnected only
						// this device's own endpoint, matched against the machine GUID, can be,
						// and any other tap just shows the disconnected toast.
						if(isMessengerConnected()){
							getMessenger().logout(enpoint.getGUID());
						}
						else{
							if(getMessenger().getMachineGUID().equals(enpoint.getGUID())){
								getMessenger().logout(enpoint.getGUID());
							}
							else{
								Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
							}
						}
					}					
				}
			}
		});
		// CompoundButton fires this only on a real state change, so when setChecked in
		// initializeContent flips the box, this runs too, writes the same value back and calls
		// signInFacebook or signOutFacebook.
		this.checkboxFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(getMessenger()!=null){
					// The choice is saved under "network_facebook", which initializeContent reads
					// back, and which signInFacebook checks, so it is saved first.
					final SharedPreferences.Editor preferencesEditor = getMessenger().getPreferences().edit();
					preferencesEditor.putBoolean("network_facebook", isChecked);
					preferencesEditor.commit();					
					if(isChecked)
						getMessenger().getAddressBook().signInFacebook();
					else
						getMessenger().getAddressBook().signOutFacebook();
				}
			}
		});
		return mainView;
	}	
	
	@Override
	public void initializeContent(MessengerInterface messengerInterface) {
		this.contactListListener = new ContactListListener();
		messengerInterface.registerContactListListener(this.contactListListener);
		this.refreshOwnerStatusColor();
		this.refreshOwnerDisplayPicture();
		this.refreshOwnerName();
		this.refreshOwnerPersonalMessage();
		this.statusAdapter = new SessionAdapterMix(getActivity(), getMessenger());
		listViewStatus.setAdapter(this.statusAdapter);
		// Highlights the adapter row that matches the owner's current status, converted through
		// Status.getStatus.
		statusAdapter.setSeletect(Status.getStatus(getMessenger().getOwner().getStatus()));
		
		FacebookGroup fbGroup = getMessenger().getAddressBook().getContactList().getFacebookGroup();
		// Without a Facebook group the whole row is hidden; with one, the box is disabled while
		// the owner is HIDE, and ownerStatusChanged later switches it back on or off.
		if(fbGroup==null) linearFacebook.setVisibility(View.GONE);
		else if(MsnUserStatus.HIDE.equals(getMessenger().getOwner().getStatus()))
			checkboxFacebook.setEnabled(false);
		
		// Defaults to true, so a user who never touched the box starts with Facebook on.
		boolean facebook = getMessenger().getPreferences().getBoolean("network_facebook", true);
		checkboxFacebook.setChecked(facebook);
	}
	
	@Override
	public void destroyContent(MessengerInterface messengerInterface) {
		messengerInterface.unRegisterContactListListener(this.contactListListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for one of the two request codes is handled; a cancelled pick
		// or any other code falls through with nothing done.
		if (resultCode == Activity.RESULT_OK && (requestCode == ACTIVITY_SELECT_IMAGE || requestCode == ACTIVITY_TAKE_PICTURE)) {
			if(requestCode == ACTIVITY_SELECT_IMAGE){				
				Uri selectedImage = data.getData();				
				if(selectedImage!=null){
					// Asks the media provider for the DATA column, which gives a file path; only
					// the first row is read.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);				
					if(cursor!=null){
						cursor.moveToFirst();
						// The path is read into a String before the cursor is closed on the next
						// lines, so the worker thread never touches the cursor.
						final ThreadLoadOwnerDPFromFile loadOwnerDisplayPicture = new ThreadLoadOwnerDPFromFile(cursor.getString(0));
						loadOwnerDisplayPicture.start();
						cursor.close();
					}
				}
			}
			else if (requestCode == ACTIVITY_TAKE_PICTURE) {
				try {				    
				    // The camera intent has no output URI, so the picture arrives as a Bitmap in
				    // the "data" extra; a missing extra or a bad cast lands in the catch and is
				    // only printed.
				    final ThreadLoadOwnerDPFromFile loadOwnerDisplayPicture = new ThreadLoadOwnerDPFromFile((Bitmap)data.getExtras().get("data"));
					loadOwnerDisplayPicture.start();
				} catch (Exception e) {
				    e.printStackTrace();
				}				
			}
		}		
	}
	
	/**
	 * Each refresh method posts to its view's queue, so it can be called from messenger callbacks
	 * on any thread while the view work still runs on the UI thread.
	 */
	private void refreshOwnerDisplayPicture(){
		this.userAvatar.post(new Runnable() {	
			@Override
			public void run() {				
				getDisplayPictureManager().loadImage(getMessenger().getOwner(), userAvatar);
			}
		});
	}
	
	private void refreshOwnerName(){
		this.ownerName.post(new Runnable() {			
			@Override
			public void run() {				
				final String name = getMessenger().getOwner().getDisplayName();
				ownerName.setText(parseEmoticonsFromString(name));
			}
		});
	}
	
	private void refreshOwnerStatusColor(){
		this.userStatusColor.post(new Runnable() {	
			@Override
			public void run() {
				final MsnUserStatus status = getMessenger().getOwner().getStatus();
				// Maps status to a bar color; a status not listed here leaves the previous color
				// in place.
				if(MsnUserStatus.ONLINE.equals(status))
					userStatusColor.setBackgroundColor(Color.parseColor("#99cc00"));
				else if(MsnUserStatus.BUSY.equals(status))
					userStatusColor.setBackgroundColor(Color.parseColor("#ff4444"));
				else if(MsnUserStatus.AWAY.equals(status))
					userStatusColor.setBackgroundColor(Color.parseColor("#ff8800"));
				else if(MsnUserStatus.HIDE.equals(status) || MsnUserStatus.OFFLINE.equals(status))
					userStatusColor.setBackgroundColor(Color.parseColor("#999999"));				
			}
		});
	}
	
	private void refreshOwnerPersonalMessage(){		
		this.ownerPersonalMessage.post(new Runnable() {			
			@Override
			public void run() {				
				final String personalMsg = getMessenger().getOwner().getPersonalMessage();
				// A null or empty message shows the placeholder prompt instead; isAdded guards
				// getString, which needs the fragment attached to an activity.
				if(personalMsg !=null && !"".equals(personalMsg))
					ownerPersonalMessage.setText(parseEmoticonsFromString(personalMsg));
				else if(isAdded())
					ownerPersonalMessage.setText(getString(R.string.type_personal_message));
			}
		});
	}
	
	private Spanned parseEmoticonsFromString(String value){
		// Null becomes empty; emoticon codes are first replaced with markup, then Html.fromHtml
		// renders it with the same emoticon getter supplying the images.
		value = value == null ? "" : value;
		return Html.fromHtml(getEmoticonGetter().replaceEmoticons(value), getEmoticonGetter(), null);
	}	
	
	private class OnPersonalClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The name dialog opens only while connected; otherwise a toast explains why nothing
			// happens.
			if(isMessengerConnected()){
			    ChangeNameFragment nameFragment = new ChangeNameFragment();
			    nameFragment.show(getFragmentManager(), "name");
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
			}	
		}		
	}
	
	private class OnAvatarClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isMessengerConnected()){
				CharSequence[] items = {getString(R.string.from_camera), getString(R.string.from_gallery)};
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setTitle(R.string.select_picture);
	    		builder.setItems(items, new DialogInterface.OnClickListener() {
	    		    @Override
	    		    public void onClick(DialogInterface dialog, int item) {
	    		    	// Item indexes follow the order of the items array: 0 is the camera, 1 is
	    		    	// the gallery.
	    		    	if(item==0){
	    		    		Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(i, ACTIVITY_TAKE_PICTURE);	    		    		
	    		    	}
	    		    	else if(item==1){
	    		    		startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),ACTIVITY_SELECT_IMAGE);
	    		    	}    		    	
	    		    }
	    		});
			    AlertDialog alert = builder.create();
			    alert.show();
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.messenger_disconnected), Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	private class ContactListListener extends MsnContactListAdapter{
		
		@Override
		public void ownerPrivateEndPointDataChanged(MsnMessenger messenger) {
			// Endpoint changes go through runOnUiThread because the adapter must be touched on the
			// UI thread.
			getActivity().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					statusAdapter.refreshEndpoints();
				}
			});
		}
		
		@Override
		public void ownerStatusChanged(final MsnMessenger messenger) {
			// The color bar updates through its own post, while the list selection and the
			// Facebook box update together on the UI thread below.
			refreshOwnerStatusColor();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MsnUserStatus userStatus = messenger.getOwner().getStatus();
					statusAdapter.setSeletect(Status.getStatus(userStatus));
					FacebookGroup fbGroup = messenger.getAddressBook().getContactList().getFacebookGroup();					
					if(fbGroup!=null){
						// Keeps the box disabled exactly while the owner is HIDE, matching the
						// rule applied in initializeContent.
						checkboxFacebook.setEnabled(!MsnUserStatus.HIDE.equals(userStatus));
					}					
				}
			});
		}
		
		@Override
		public void ownerDisplayNameChanged(MsnMessenger messenger) {
			refreshOwnerName();
		}
		
		@Override
		public void ownerDisplayPictureChanged(MsnMessenger messenger) {
			refreshOwnerDisplayPicture();
		}
		
		@Override
		public void ownerPersonalMessageChanged(MsnMessenger messenger) {
			refreshOwnerPersonalMessage();
		}		
		
		@Override
		public void ownerRoamingSyncCompleted(MsnMessenger messenger) {
			refreshOwnerName();
			refreshOwnerPersonalMessage();
			refreshOwnerDisplayPicture();
		}
		
		@Override
		public void contactDisplayPictureRetrieved(MsnMessenger messenger, final MsnUser user, final Bitmap bitmap) {
			// Only pictures of the owner are applied here; pictures fetched for other contacts are
			// ignored.
			if(user!=null && bitmap!=null && user.isMessengerOwner()){
				userAvatar.post(new Runnable() {
					@Override
					public void run() {
						userAvatar.setImageBitmap(bitmap);
					}
				});
			}			
		}				
	}
	
	/**
	 * Each constructor sets just one source: a file path from the gallery or a Bitmap from the
	 * camera, and run tries the path first.
	 */
	private class ThreadLoadOwnerDPFromFile extends Thread{
		private String absoluteFilePath;
		private Bitmap bitmap;
		
		public ThreadLoadOwnerDPFromFile(String absoluteFilePath) {
			this.absoluteFilePath = absoluteFilePath;
		}
		
		public ThreadLoadOwnerDPFromFile(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		@Override
		public void run() {
			Bitmap readImage = null;
			if(absoluteFilePath != null){
				// Decodes the file already scaled toward the display-picture size, so a large
				// gallery photo is not loaded whole.
				readImage = BitmapProcessor.decodeResizedImage(absoluteFilePath, DisplayPictureManager.DP_WIDTH, DisplayPictureManager.DP_HEIGHT);
			}
			else if(bitmap != null){
				readImage = bitmap;
			}
			// If decoding gives no bitmap, or neither source was set, the thread ends without
			// changing the picture.
			if(readImage != null){
				// Center-crops to exactly DP_WIDTH by DP_HEIGHT, so a non-square photo loses its
				// outer edges rather than being stretched.
				Bitmap dpImage = BitmapProcessor.getCenteredCropImage(readImage, DisplayPictureManager.DP_WIDTH, DisplayPictureManager.DP_HEIGHT);
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// JPEG at quality 40 keeps the uploaded byte array small; the bytes are sent from
				// this worker thread, not the UI thread.
				dpImage.compress(Bitmap.CompressFormat.JPEG, 40, bout);
				getMessenger().getOwner().changeDisplayPicture(bout.toByteArray());
			}			
		}
	}
	
	/**
	 * Renders one endpoint per row and tags it with that endpoint; the inflated row_session root
	 * is cast straight to TextView, so that layout must be a single TextView.
	 */
	private class SessionAdapter extends ArrayAdapter<MsnPrivateEndpointData>{
		private final LayoutInflater inflater;
		public SessionAdapter(Context context, int textViewResourceId, List<MsnPrivateEndpointData> objects){
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.row_session, null);
			}
			final MsnPrivateEndpointData endpoint = getItem(position);
			final TextView statusText = (TextView) convertView;
			statusText.setTag(endpoint);
			// This device's own session reads as a centered close-session label with no icons;
			// other sessions show their name with a device icon on the left and a cancel icon on
			// the right.
			if(endpoint.getGUID().equals(getMessenger().getMachineGUID())){
				statusText.setText(R.string.close_this_session);
				statusText.setGravity(Gravity.CENTER);
				statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			else{
				statusText.setText(endpoint.getName());
				statusText.setGravity(Gravity.LEFT);
				// Mobile is checked before web, so an endpoint that contains both shows the phone
				// icon; anything else falls back to the computer icon.
				if(endpoint.containsMobileEndpoint()){
					statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone,0,R.drawable.ic_cancel,0);
				}
				else if(endpoint.containsWebEndpoint()){
					statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_web,0,R.drawable.ic_cancel,0);
				}
				else{
					statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer,0,R.drawable.ic_cancel,0);
				}
			}
			return convertView;
		}
	}	
}
