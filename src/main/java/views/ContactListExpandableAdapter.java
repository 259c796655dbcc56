/*
 * Supplies an ExpandableListView with the messenger's contact groups and their contacts. It works
 * from a snapshot that loadGroups takes and notifyDataSetChanged refreshes. Group rows are
 * inflated and bound here. Contact rows are handed to a SearchContactsAdapter, so both lists draw
 * contacts the same way. All position lookups index the two parallel lists.
 */
package views;

import activities.MessengerInterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.util.ArrayList;
import java.util.List;

import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.MsnGroup;

/**
 * The contact list: group i is getGroups().get(i), its children are that group's contacts. Group
 * rows are tagged with their MsnGroup and contact rows with their MsnContact.
 */
public class ContactListExpandableAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final MessengerInterface messengerInterface;
	/** Binds the contact rows as the search results are bound. */
	private final SearchContactsAdapter contactRows;

	/**
	 * Parallel to contacts: entry i of contacts holds the members of groups.get(i).
	 */
	private List<MsnGroup> groups;
	private List<List<MsnContact>> contacts;

	public ContactListExpandableAdapter(Context ctx, MessengerInterface messengerInterface) {
		this.inflater = LayoutInflater.from(ctx);
		this.messengerInterface = messengerInterface;
		this.contactRows = new SearchContactsAdapter(ctx, messengerInterface);
		loadGroups();
	}

	/**
	 * The groups and contacts are sorted copies, so they are read again on each change.
	 */
	private void loadGroups() {
		// contacts is built in the same order as groups, so the group positions in both lists
		// always match.
		groups = messengerInterface.getContactList().getGroups();
		contacts = new ArrayList<List<MsnContact>>(groups.size());
		for (MsnGroup group : groups)
			contacts.add(group.getContacts());
	}

	@Override
	public void notifyDataSetChanged() {
		// The snapshot is reloaded before super notifies, so views requested after the
		// notification read the new data.
		loadGroups();
		super.notifyDataSetChanged();
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getChildrenCount(int groupPosition) {
		return contacts.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return contacts.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		// Ids are only positions and shift on each reload. That is why hasStableIds returns false.
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups: child 0 of every group has id 0.
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused. A new one is inflated without a parent, so it gets no layout
		// params from the list.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_group, null);

		MsnGroup group = groups.get(groupPosition);
		// The tag lets click handlers find the group. The count line reads connected over total,
		// for example "(3/10)".
		convertView.setTag(group);
		((TextView) convertView.findViewById(R.id.row_group_name)).setText(group.getGroupName());
		((TextView) convertView.findViewById(R.id.row_group_count))
				.setText("(" + group.getConnectedContacts() + "/" + group.getContactsSize() + ")");
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is passed through so the contact adapter can recycle the row.
		return contactRows.getContactView(contacts.get(groupPosition).get(childPosition), convertView);
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child clicks open the chat.
		return true;
	}
}
