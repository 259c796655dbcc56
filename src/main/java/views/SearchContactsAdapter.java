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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.actionbarsherlock.R;

import constants.Status;

import java.util.ArrayList;
import java.util.List;

import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.chat.ChatThread;

public class SearchContactsAdapter extends BaseAdapter implements Filterable {

	private final LayoutInflater inflater;

	private List<MsnContact> contacts;
	private final MessengerInterface messengerInterface;
	private ExpandableFilter filter = null;

	private boolean show_msn_picture;
	private boolean show_local_picture;
	private boolean show_custom_name;
	private boolean show_emoticons;

	/** Shared prefs */
	private SharedPreferences preferences;

	public SearchContactsAdapter(Context ctx, MessengerInterface messengerInterface) {
		super();
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contacts = new ArrayList<MsnContact>();
		this.messengerInterface = messengerInterface;

		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		reloadPreferences();
	}

	public void reloadPreferences() {

		int photo = Integer.parseInt(preferences.getString("contact_list_contact_image", "3"));

		// Show MSN pic
		show_msn_picture = (photo == 1|photo == 3);

		// Show local picture
		show_local_picture = (photo == 3|photo == 2);

		// Show custom name
		show_custom_name = preferences.getBoolean("contact_list_show_custom_name", true);

		// Show emoticons
		show_emoticons = preferences.getBoolean("contact_list_show_emoticons", true);

	}

	private void setTextToTextview(TextView textView, String text) {
		
		if(show_emoticons) {
			EmoticonGetter imgGetter = messengerInterface.getEmoticonGetter();
			if(imgGetter!= null) {
				textView.setText(Html.fromHtml(imgGetter.replaceEmoticons(text), imgGetter, null));
				return;
			}			
		}
		textView.setText(text);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getContactView(contacts.get(position), convertView);
	}

	/** Binds a contact row; the contact list's child rows use it too. */
	View getContactView(MsnContact contact, View convertView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_friend, null);
		}

		ChatThread chatThread = messengerInterface.getMessenger().getChatThreadNoCreate(contact);
		Context ctx = convertView.getContext();

		if (contact != null && contact.getId() != null) {

			// When views are recycled overwrite it
			convertView.setTag(contact);

			LinearLayout linear = (LinearLayout) convertView.findViewById(R.id.row_friend_linear);
			LinearLayout linearInfo = (LinearLayout) convertView.findViewById(R.id.linear_row_friend);

			TextView name = (TextView) convertView.findViewById(R.id.row_friend_name);
			TextView personalMessage = (TextView) convertView.findViewById(R.id.row_friend_personal_message);
			QuickContactBadge quickContact = (QuickContactBadge) convertView.findViewById(R.id.row_friend_quickContact);
			ImageView status = (ImageView) convertView.findViewById(R.id.row_frind_status);
			TextView unread = (TextView) convertView.findViewById(R.id.row_friend_unread);

			if (show_msn_picture || show_local_picture) {

				quickContact.setVisibility(View.VISIBLE);

				// Set contact for supported picture
				quickContact.assignContactFromEmail(contact.getEmail(), true);
				quickContact.assignContactFromPhone(contact.getPhoneNumber(), true);

				// Set MSN picture
				messengerInterface.getDisplayPictureManager().loadImage(contact, quickContact);
			} else
				quickContact.setVisibility(View.GONE);

			String display_name;
			// Use the friendly name if enabled, otherwise the display name
			if (show_custom_name&&contact.getFriendlyName() != null)
				display_name = contact.getFriendlyName();
			else
				display_name = contact.getDisplayName();

			setTextToTextview(name, display_name);

			if (contact.getMemberType() != Member.MemberType.EmailMember) {
				if (contact.containsMobileEndpoint()) {
					name.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_phone), null, null, null);
				} else if (contact.containsWebEndpoint()) {
					name.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_web), null, null, null);
				} else
					name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				name.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_yahoo), null, null, null);
			}

			if (contact.isInList(MembersRole.HI) || contact.isInList(MembersRole.BL)) {
				name.setTextColor(Color.RED);
			} else {
				name.setTextColor(Color.BLACK);
			}

			// Get Status
			// An OFFLINE contact is shown with the HIDE status image
			int shownStatus = Status.getStatus(contact.getStatus() == MsnUserStatus.OFFLINE ? MsnUserStatus.HIDE : contact.getStatus());

			// Set status image
			status.setImageResource(Status.getStatusResourceImage(shownStatus));

			// Check if profile is offline or not
			if (MsnUserStatus.OFFLINE.equals(contact.getStatus())) {
				linear.setBackgroundColor(Color.parseColor("#88efefef"));
				quickContact.setColorFilter(Color.parseColor("#88efefef"));

			} else {
				linear.setBackgroundColor(Color.parseColor("#88ffffff"));
				quickContact.setColorFilter(null);
			}

			// Media
			String currentMedia = contact.getCurrentMedia();
			if (currentMedia != null && !"".equals(currentMedia)) {

				// Set media drawable
				personalMessage.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_headset), null, null, null);

				// Set text to textView
				personalMessage.setText(currentMedia);

			}
			// Personal message
			else {

				// Set null drawable
				personalMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

				// Personal message
				String personal_msg = contact.getPersonalMessage();

				// Check if is empty
				if (!"".equals(personal_msg)) {
					setTextToTextview(personalMessage, personal_msg);
				}
				// Status
				else {

					// Get String representation
					String stringStatus = ctx.getString(Status.getStatusResourceString(Status.getStatus(contact.getStatus())));

					// Set text to textView
					personalMessage.setText(stringStatus);

				}
			}

			// Set unread messages
			if (chatThread != null) {

				int unreadMessages = chatThread.getUnreadMessages();

				if (unreadMessages > 0) {

					unread.setVisibility(View.VISIBLE);
					unread.setText(String.valueOf(unreadMessages));
				}

				else
					unread.setVisibility(View.GONE);

			} else
				unread.setVisibility(View.GONE);

			// Set background resource
			linearInfo.setBackgroundResource(0);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new ExpandableFilter();
		return filter;
	}

	public class ExpandableFilter extends Filter {

		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			String term = constraint.toString().trim().toLowerCase();
			FilterResults filterResults = new FilterResults();
			List<MsnContact> list = new ArrayList<MsnContact>();
			if (term.length() > 0) {
				for (MsnContact contact : messengerInterface.getContactList().getContacts()) {
					if (contact.getDisplayName().toLowerCase().contains(term) || contact.getId().toLowerCase().contains(term))
						list.add(contact);
				}
			}

			filterResults.values = list;
			filterResults.count = list.size();
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<MsnContact> filteredResults = (List<MsnContact>) results.values;
			contacts.clear();
			contacts.addAll(filteredResults);
			notifyDataSetChanged();
		}
	}

}
