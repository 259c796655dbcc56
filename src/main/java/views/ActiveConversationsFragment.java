/*
 * Shows the user's active chat threads in a list and lets them open or close each one. The host
 * activity must implement OnContactSelectedListener: tapping a row passes that row's MsnContact to
 * it. A long press opens a context menu that can close the thread. Two listener objects are made
 * in onCreate. initializeContent builds the adapter, attaches it and then registers the listeners
 * with the messenger interface; destroyContent unregisters them. Their callbacks add or remove
 * threads, or refresh the list on the UI thread.
 */
package views;

import activities.MessengerInterface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;

import com.actionbarsherlock.R;

import fragments.MessengerFragment;
import fragments.OnContactSelectedListener;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.event.MsnMessengerAdapter;
import messenger.core.impl.MsnMessenger;

public class ActiveConversationsFragment extends MessengerFragment implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener{
	
	/**
	 * Menu item id for closing a thread. onContextItemSelected passes any id below 100 straight to
	 * super, so this fragment's own items must use ids of 100 or more.
	 */
	public static final int CONVERSATION_LIST_CLOSE_THREAD = 100;
	
	
	private ListView listView;
	private ActiveConversationsAdapter adapter;
	private OnContactSelectedListener contactCallback;
	private ContactListListener contactListListener;
	private MessengerListener messengerListener;
	
	
	/**
	 * Fails at attach time, with a message naming the activity, if the host cannot receive contact
	 * selections. Without this check the fault would only appear on the first row tap.
	 */
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			contactCallback = (OnContactSelectedListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
		}
		
	}

	/**
	 * The listeners are made once here, so destroyContent can unregister the same instances that
	 * initializeContent registered.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		contactListListener = new ContactListListener();
		messengerListener = new MessengerListener();
	}



	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View mainView = inflater.inflate(R.layout.active_conversations_fragment, null);
		listView = (ListView) mainView.findViewById(R.id.active_conversations_listview);

		// Both calls are needed: registration makes long presses open a menu, and the listener
		// lets onCreateContextMenu below build it.
		registerForContextMenu(listView);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);

		// While the adapter has no rows, the ListView shows this layout in place of the list.
		LinearLayout empty = (LinearLayout) mainView.findViewById(android.R.id.empty);
		listView.setEmptyView(empty);

		return mainView;
	}

	public boolean onContextItemSelected(MenuItem item){
		// Ids 0–99 belong to menus this fragment did not build; they are handed to super
		// untouched.
		if(item.getItemId() < 100){
			return super.onContextItemSelected(item);
		}else{
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Each row's tag holds its MsnContact; the click handler and the menu builder read the
			// same tag.
			MsnContact contact = (MsnContact)contextInfo.targetView.getTag();
			switch (item.getItemId()) {
			case CONVERSATION_LIST_CLOSE_THREAD: {
				/* Close the chatthread */
				this.getMessenger().closeChatThread(contact);
				break;
			}

			default:
				break;
			}
			// Super is still called after the close, so it can also see the selection.
			return super.onContextItemSelected(item);
		}
	}


	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		try{
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			MsnContact contact = (MsnContact)contextInfo.targetView.getTag();
			// Header title by contact kind: a Facebook member shows its display name, a
			// multi-party chat shows the group label, and any other contact shows its id.
			if(contact.getMemberType() == Member.MemberType.FaceBookMember){
				menu.setHeaderTitle(contact.getDisplayName());
			}else if(contact.isMultiParty()){
				menu.setHeaderTitle(R.string.chat_group);
			}else{
				menu.setHeaderTitle(contact.getId().toString());
			}

			/* Add conversation actions to the new menu */
			if(getMessenger().isChatThreadOpen(contact)){
				// The close action is added only when the contact's chat thread is still open.
				// Otherwise only what super added remains.
				menu.add(Menu.NONE, CONVERSATION_LIST_CLOSE_THREAD, Menu.NONE, getString(R.string.close_conversation));
			}

		}catch(Exception e){
			// Any failure, such as a tag that is not a MsnContact, is only printed; the menu then
			// opens without the header or the close action.
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the whole list on the UI thread
	 */
	public void refreshContactList(){
		// post queues the refresh on the UI thread, where adapter changes have to run.
		listView.post(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Refreshes the list after a change to a contact
	 * @param contact the contact that changed
	 */
	public void refreshContactView(MsnUser contact){
		// The contact argument is not used: every change refreshes the whole adapter.
		listView.post(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// A failure here, for example a row with no contact tag, is printed and no selection
			// is reported.
			MsnContact contact = (MsnContact) (view.getTag());
			this.contactCallback.onContactSelected(contact);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/******************************************************************************
	 * MessengerFragment
	 *****************************************************************************/
	public void destroyContent(MessengerInterface messengerInterface){
		messengerInterface.unRegisterContactListListener(contactListListener);
		messengerInterface.unRegisterMessengerListener(messengerListener);
	}

	public void initializeContent(MessengerInterface messengerInterface){
		// The adapter is attached before the listeners are registered, so no callback from these
		// listeners finds it null. listView must already exist, so this has to run after
		// onCreateView.
		this.adapter = new ActiveConversationsAdapter(getActivity(), messengerInterface);
		listView.setAdapter(adapter);
		messengerInterface.registerContactListListener(contactListListener);
		messengerInterface.registerMessengerListener(messengerListener);
	}
	
	/******************************************************************************
	 * Messenger Specific Listeners
	 *****************************************************************************/
	private class ContactListListener extends MsnContactListAdapter{

		public void contactDisplayPictureChanged(MsnMessenger messenger, final MsnContact contact) {
			refreshContactView(contact);
		}

		public void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser user, MsnObject displayPictureObject) {
			refreshContactView(user);
		}

		/**
		 * Updates only the on-screen row whose tag equals the user, so the whole list is not
		 * rebuilt. If that row is not visible, findViewWithTag returns null and nothing changes.
		 */
		public void contactDisplayPictureRetrieved(MsnMessenger messenger,	final MsnUser user, final Bitmap bitmap) {
			listView.post(new Runnable() {
				public void run() {
					View currentView = listView.findViewWithTag(user);
					if(currentView != null){
						QuickContactBadge contactBadge = (QuickContactBadge) currentView.findViewById(R.id.row_friend_quickContact);
						contactBadge.setImageBitmap(bitmap);
					}					
				}
			});

		}

		public void contactBlock(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		public void contactUnblock(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}

		public void contactFriendlyNameChanged(MsnMessenger messenger,	 MsnContact contact) {
			refreshContactView(contact);
		}

		public void contactPersonalMessageChanged(MsnMessenger messenger,	MsnContact contact) {
			refreshContactView(contact);
		}

		public void contactStatusChanged(MsnMessenger messenger, MsnContact contact) {
			refreshContactView(contact);
		}
	}
	private class MessengerListener extends MsnMessengerAdapter{

		public void onChatThreadClosed(final ChatThread thread) {
			// Thread removals and additions change the adapter's data, so they run on the UI
			// thread through the activity.
			getActivity().runOnUiThread(new Runnable() {
				public void run(){
					adapter.removeChatThread(thread);
				}
			});
		}

		public void close(MsnMessenger messenger) {
			// When the messenger closes, the whole list is redrawn.
			refreshContactList();
		}

		public void onChatThreadCreated(final ChatThread thread) {
			getActivity().runOnUiThread(new Runnable() {
				public void run(){
					adapter.addChatThread(thread);
				}
			});
		}

		public void onMessageReceived(ChatThread thread, ChatItem message) {
			// A new or read message refreshes the list through the thread's contact.
			refreshContactView(thread.getThreadContact());
		}

		public void onMessageRead(ChatThread thread, ChatItem message) {
			refreshContactView(thread.getThreadContact());
		}
	}
}
