/*
 * Builds list rows for the open chat threads, each with a picture badge, name, status icon,
 * subtitle and unread count. Threads arrive through addChatThread and removeChatThread, and the
 * first getCount call also merges in the chats the messenger already has active. Both paths skip
 * duplicates. Display options come from shared preferences and are read again only when
 * reloadPreferences is called. Rows are recycled, so getView sets most view properties in both the
 * group and the single-contact branches rather than trusting what a reused row last showed.
 */
package views;

import activities.MessengerInterface;

import adapters.EmoticonGetter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.chat.ChatThread;

public class ActiveConversationsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Stays false until the first getCount call has merged in the messenger's active chats.
	 */
	private boolean initialized;
	/**
	 * Copy-on-write list: each add or remove copies the array, so a read in progress sees a fixed
	 * snapshot.
	 */
	private final List<ChatThread> chatThreads;
	private final MessengerInterface messengerInterface;

	private boolean show_msn_picture;
	private boolean show_local_picture;
	private boolean show_custom_name;
	private boolean show_emoticons;
	private SharedPreferences preferences;

	public ActiveConversationsAdapter(Context context, MessengerInterface messengerInterface) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialized = false;
		chatThreads = new CopyOnWriteArrayList<ChatThread>();
		this.messengerInterface = messengerInterface;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		reloadPreferences();
	}

	/**
	 * Ignores a thread already listed, compared by equals, and notifies the view only when the
	 * list changed.
	 */
	public void addChatThread(ChatThread chatThread) {
		if (chatThreads != null && !chatThreads.contains(chatThread)) {
			chatThreads.add(chatThread);
			notifyDataSetChanged();
		}
	}

	public void removeChatThread(ChatThread chatThread) {
		if (chatThreads != null && chatThreads.contains(chatThread)) {
			chatThreads.remove(chatThread);
			notifyDataSetChanged();
		}
	}

	public void reloadPreferences() {
		// Value 1 sets show_msn_picture only, 2 sets show_local_picture only, and 3 (the default)
		// sets both. Any other number sets neither, and getView then hides the badge. A
		// non-numeric value throws NumberFormatException.
		int contact_list_contact_image = Integer.parseInt(preferences.getString("contact_list_contact_image", "3"));
		this.show_msn_picture = contact_list_contact_image == 1|contact_list_contact_image == 3;
		this.show_local_picture = contact_list_contact_image == 3|contact_list_contact_image == 2;
		this.show_custom_name = preferences.getBoolean("contact_list_show_custom_name", true);
		this.show_emoticons = preferences.getBoolean("contact_list_show_emoticons", true);
	}

	private void setTextToTextview(TextView textview, String text) {
		// With emoticons on, the text becomes HTML with emoticon markup, and the getter supplies
		// the images; without a getter it falls back to plain text.
		if (show_emoticons) {
			EmoticonGetter eg = messengerInterface.getEmoticonGetter();
			if (eg != null) {
				textview.setText(Html.fromHtml(eg.replaceEmoticons(text), eg, null));
			} else {
				textview.setText(text);
			}
		} else {

			textview.setText(text);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_friend, null);
		}
		ChatThread chatThread = chatThreads.get(position);
		MsnContact contact = (MsnContact) chatThread.getThreadContact();
		Context context = convertView.getContext();
		// Such rows get a new, unbound row, so nothing a recycled view last showed remains.
		if (contact == null || contact.getId() == null) {
			return inflater.inflate(R.layout.row_friend, null);
		}
		convertView.setTag(contact);
		LinearLayout linear = (LinearLayout) convertView.findViewById(R.id.row_friend_linear);
		LinearLayout linearInfo = (LinearLayout) convertView.findViewById(R.id.linear_row_friend);
		TextView name = (TextView) convertView.findViewById(R.id.row_friend_name);
		TextView personalMessage = (TextView) convertView.findViewById(R.id.row_friend_personal_message);
		QuickContactBadge quickContact = (QuickContactBadge) convertView.findViewById(R.id.row_friend_quickContact);
		ImageView status = (ImageView) convertView.findViewById(R.id.row_frind_status);
		TextView message_notification = (TextView) convertView.findViewById(R.id.row_friend_unread);

		if (show_msn_picture||show_local_picture) {
			quickContact.setVisibility(View.VISIBLE);
			// Group rows clear the badge's contact links, so a recycled row cannot open a previous
			// contact.
			if (chatThread.isMultiParty()) {
				quickContact.setImageResource(R.drawable.ic_multiparty);
				quickContact.assignContactFromEmail(null, true);
				quickContact.assignContactFromPhone(null, true);
			} else {
				quickContact.assignContactFromEmail(contact.getEmail(), true);
				quickContact.assignContactFromPhone(contact.getPhoneNumber(), true);
				messengerInterface.getDisplayPictureManager().loadImage(contact, quickContact);
			}
		} else {
			quickContact.setVisibility(View.GONE);
		}
		
		if (chatThread.isMultiParty()) {
			name.setText(R.string.chat_group);
		} else {
			setTextToTextview(name, show_custom_name && contact.getFriendlyName() != null ? contact.getFriendlyName() : contact.getDisplayName());
		}
		
		
	
		// Name icon: none for groups; for non-email members a mobile endpoint wins over a web one;
		// email members get a fixed icon. Each branch sets the icon, so none is left from a
		// recycled row.
		if (chatThread.isMultiParty()) {
			name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
		} else if (contact.getMemberType() != Member.MemberType.EmailMember) {
			if (contact.containsMobileEndpoint()) {
				name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_phone), null, null, null);
			} else if (contact.containsWebEndpoint()) {
				name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_web), null, null, null);
			} else {
				name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} else {
			name.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_yahoo), null, null, null);
		}
		
		// Contacts in the HI or BL role lists are named in red.
		if (chatThread.isMultiParty()) {
			name.setTextColor(Color.BLACK);
		} else if (contact.isInList(MembersRole.HI) || contact.isInList(MembersRole.BL)) {
			name.setTextColor(Color.RED);
		} else {
			name.setTextColor(Color.BLACK);
		}

		if (chatThread.isMultiParty()) {
			status.setVisibility(View.GONE);
			linear.setBackgroundColor(Color.parseColor("#88ffffff"));
			quickContact.setColorFilter(null);
		} else {
			status.setVisibility(View.VISIBLE);
			MsnUserStatus msnStatus = contact.getStatus();
			// Offline contacts show the HIDE icon, but the test below uses the unmapped status, so
			// offline rows still get the grey background and badge tint.
			if (msnStatus == MsnUserStatus.OFFLINE) {
				msnStatus = MsnUserStatus.HIDE;
			}
			
			int newStatus = Status.getStatus(msnStatus);
			status.setImageResource(Status.getStatusResourceImage(newStatus));
			if (MsnUserStatus.OFFLINE.equals(contact.getStatus())) {
				linear.setBackgroundColor(Color.parseColor("#88efefef"));
				quickContact.setColorFilter(Color.parseColor("#88efefef"));
			} else {
				linear.setBackgroundColor(Color.parseColor("#88ffffff"));
				quickContact.setColorFilter(null);
			}
		}
		
		if (chatThread.isMultiParty()) {
			if (chatThread.getContactsSize() > 0) {
				// Names are joined with a trailing separator that is then cut: users A and B give
				// "A, B, " and then "A, B".
				StringBuilder buffer = new StringBuilder();
				for (MsnUser user : chatThread.getContacts()) {
					buffer.append(user.getDisplayName());
					buffer.append(", ");
				}
				buffer.delete(buffer.length() - 2, buffer.length());
				setTextToTextview(personalMessage, buffer.toString());
			} else {
				personalMessage.setText(R.string.empty_group_chat);
			}
			personalMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			String currentMedia = contact.getCurrentMedia();
			// Current media, if any, is shown in place of the personal message, with a headset
			// icon.
			if (currentMedia != null && !"".equals(currentMedia)) {
				personalMessage.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_headset), null, null, null);
				personalMessage.setText(currentMedia);
			} else {
				personalMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				String pm = contact.getPersonalMessage();
				// With an empty personal message, the subtitle shows the text for the contact's
				// own status, not the HIDE substitute used for the icon.
				if (!"".equals(pm)) {
					setTextToTextview(personalMessage, pm);
				} else {
					personalMessage.setText(context.getString(Status.getStatusResourceString(Status.getStatus(contact.getStatus()))));
				}
			}
		}
		
		int messageNotification = chatThread.getUnreadMessages();

		// The unread badge appears only for a positive count.
		if (messageNotification > 0) {
			message_notification.setVisibility(View.VISIBLE);
			message_notification.setText(String.valueOf(messageNotification));
		} else {
			message_notification.setVisibility(View.GONE);
		}
		linearInfo.setBackgroundResource(0);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getCount() {
		// The merge runs once. initialized is set even if fetching fails, so a failure is not
		// retried.
		if (!initialized) {
			try {
				// Pick up chats that were already active before this adapter existed
				List<ChatThread> activeChats = messengerInterface.getMessenger().getActiveChatThreads();
				if (activeChats != null) {
					for (final ChatThread chatThread : activeChats) {
						if (!chatThreads.contains(chatThread)) {
							chatThreads.add(chatThread);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			initialized = true;
		}
		return chatThreads.size();
	}

	@Override
	public Object getItem(int position) {
		return chatThreads != null ? chatThreads.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
