/*
 * Shows the messenger's contact list as an expandable list of groups and contacts, and turns row
 * taps and long-press menu choices into chat, profile, block, unblock, delete, rename and add
 * actions. The host activity must implement OnContactSelectedListener, which onAttach checks.
 * onCreateView only builds the list. initializeContent then attaches the adapter, restores the
 * expanded groups and scroll position, and registers the two listeners that destroyContent later
 * unregisters. Messenger events reach those listeners and are posted to the list so redraws run on
 * the UI thread, while server-bound changes run in AsyncTask subclasses that report their outcome
 * with a toast.
 */
package views;

import activities.MessengerInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.QuickContactBadge;
import android.widget.Toast;

import com.actionbarsherlock.R;

import fragments.MessengerFragment;
import fragments.OnContactSelectedListener;
import fragments.ViewProfileFragment;

import java.util.List;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.event.MsnMessengerAdapter;
import messenger.core.impl.MsnMessenger;

public class ContactListFragment extends MessengerFragment implements View.OnCreateContextMenuListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

    /**
     * Item ids for the contact context menu. onContextItemSelected hands any id of 100 or more
     * straight to the superclass, so these values must stay below 100.
     */
    public static final int MENU_CONTACT_VIEW = 1;
    public static final int MENU_CONTACT_BLOCK = 2;
    public static final int MENU_CONTACT_UNBLOCK = 3;
    public static final int MENU_CONTACT_DELETE = 4;
    public static final int MENU_CONTACT_OPEN_CHAT = 5;
    public static final int MENU_CONTACT_CLOSE_CHAT = 6;
    public static final int MENU_CONTACT_EDIT_CUSTOM_NAME = 7;
    public static final int MENU_CONTACT_VIEW_PROFILE = 8;
    public static final int MENU_CONTACT_VIEW_PHOTOS = 9;

    /**
     * Key for the scroll position kept in the messenger service's tag store; saveScroll writes it
     * from onDestroyView and restoreScroll reads it back in initializeContent.
     */
    private static final String SCROLL_LOCATION_TAG = "scroll";

    /**
     * Set in onAttach from the host activity; receives the contact chosen by a row tap or by the
     * send-message menu item.
     */
    private OnContactSelectedListener contactCallback;
    private ExpandableListView expandableList;
    /**
     * Created anew on each initializeContent call; the refresh methods and listener callbacks
     * depend on it having been set.
     */
    private ContactListExpandableAdapter adapter;
    /**
     * Built once in onCreate, so the instances registered in initializeContent are the same ones
     * destroyContent unregisters.
     */
    private ContactListListener contactListListener;
    private MessengerListener messengerListener;

    /**
     * Tells the shared input dialog's OK handler which background task to start with the entered
     * text.
     */
    private enum InputAction {
        ADD_CONTACT, RENAME_CONTACT
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            contactCallback = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.contactListListener = new ContactListListener();
        this.messengerListener = new MessengerListener();
    }

    /**
     * Records the adapter position of the first visible row and the pixel offset of its top edge,
     * the pair setSelectionFromTop needs. If the first row is scrolled 12 pixels out of view,
     * getTop returns -12, and restoring with that offset puts the row back in the same place.
     * Nothing is saved when the list is missing or has no visible children, so an earlier saved
     * position stays in place.
     */
    private void saveScroll() {
        try {
            if (expandableList != null && expandableList.getChildCount() > 0) {
                int index = expandableList.getFirstVisiblePosition();
                View v = expandableList.getChildAt(0);
                // getChildAt(0) can return null; a zero offset then aligns the row with the list's
                // top edge.
                int top = (v == null) ? 0 : v.getTop();
                if (getMessengerService() != null) {
                    ExpandableScroll scroll = new ExpandableScroll();
                    scroll.index = index;
                    scroll.top = top;
                    // Kept on the service rather than in a field of this fragment, so it is still
                    // there after this view is destroyed and rebuilt.
                    getMessengerService().setTag(SCROLL_LOCATION_TAG, scroll);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays the expanded flag held by each MsnGroup onto the list. It relies on list group
     * positions matching indices in getGroups(), the same mapping onGroupExpand and
     * onGroupCollapse use to write those flags. Any failure is only logged.
     */
    private void restoreExpandedGroups() {
        try {
            List<MsnGroup> groups = getMessenger().getAddressBook().getContactList().getGroups();
            for (int i = 0; i < groups.size(); i++) {
                MsnGroup group = groups.get(i);
                if (group.isExpanded()) {
                    // expandGroup calls back into onGroupExpand, which sets a flag that is already
                    // true.
                    expandableList.expandGroup(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the list back at the position saveScroll stored, and does nothing when no position was
     * saved. It needs the adapter and the expanded groups in place first, which is why
     * initializeContent calls it last among the view steps.
     */
    private void restoreScroll() {
        try {
            ExpandableScroll scroll = (ExpandableScroll) getMessengerService().getTag(SCROLL_LOCATION_TAG);
            if (scroll != null && expandableList != null) {
                expandableList.setSelectionFromTop(scroll.index, scroll.top);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only inflates the view and wires the list's listeners; the adapter is attached later, in
     * initializeContent.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout's root parameters are not resolved against
        // the container.
        View mainView = inflater.inflate(R.layout.contact_list_fragment, null);

        // Lets set the expandablelist listeners
        this.expandableList = (ExpandableListView) mainView
                .findViewById(R.id.contact_list_expandablelistview);
        this.expandableList.setOnCreateContextMenuListener(this);
        this.expandableList.setOnChildClickListener(this);
        this.expandableList.setOnGroupCollapseListener(this);
        this.expandableList.setOnGroupExpandListener(this);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // Saved before the superclass tears the view down, while the list still has its children
        // and their offsets.
        this.saveScroll();
        super.onDestroyView();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids of 100 or more belong to other menus and are passed on untouched.
        if (item.getItemId() >= 100) {
            return super.onContextItemSelected(item);
        }

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // onCreateContextMenu adds no items for group rows, so only child rows, which carry an
        // MsnContact as their view tag, are handled here.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            final MsnContact contact = (MsnContact) info.targetView.getTag();

            switch (item.getItemId()) {
                case MENU_CONTACT_EDIT_CUSTOM_NAME:
                    // Prefills the prompt with the current custom name so it can be edited; the
                    // new name is applied by UpdateContact.
                    showInputTextPopup(InputAction.RENAME_CONTACT, R.string.contact_custom_name,
                            R.string.contact_custom_name_hint, contact.getFriendlyName(), contact);
                    break;
                case MENU_CONTACT_BLOCK:
                    new BlockContact().execute(contact);
                    break;
                case MENU_CONTACT_VIEW:
                    ViewProfileFragment viewProfile = new ViewProfileFragment();
                    Bundle args = new Bundle();
                    // The contact is passed by id and address book id under the keys "id" and
                    // "abId", not as an object.
                    args.putString("id", contact.getId());
                    args.putString("abId", contact.getAddressBookId());
                    viewProfile.setArguments(args);
                    viewProfile.show(getFragmentManager(), "viewProfile");
                    break;
                case MENU_CONTACT_UNBLOCK:
                    new UnblockContact().execute(contact);
                    break;
                case MENU_CONTACT_DELETE:
                    // Asks for confirmation first; only the positive button starts DeleteContact,
                    // and cancel just closes the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(R.string.delete_user);
                    alertDialog.setMessage(getString(R.string.sure_to_delete_contact).
                            replace("%s", contact.getId().toString()));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteContact().execute(contact);
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                    break;
                case MENU_CONTACT_OPEN_CHAT:
                    contactCallback.onContactSelected(contact);
                    break;
                case MENU_CONTACT_CLOSE_CHAT:
                    // MessengerListener redraws the row when onChatThreadClosed arrives.
                    getMessenger().closeChatThread(contact);
                    break;
                case MENU_CONTACT_VIEW_PROFILE:
                    String url = null;
                    // Is this a facebook contact?
                    if (contact.getMemberType() == Member.MemberType.FaceBookMember) {
                        // FaceBookMember contacts get a profile page address built from their id,
                        // with no database lookup.
                        url = "http://www.facebook.com/profile.php?id=" + contact.getId();
                    } else {
                        // Otherwise ask the database for a stored profile url.
                        url = getMessenger().getAddressBook().getDatabaseHelper().getProfileURL(contact);
                    }
                    // If we have successfully retrieved any url then let's view it on browser.
                    if (url != null) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(myIntent);
                    }
                    break;
                case MENU_CONTACT_VIEW_PHOTOS:
                    // Reuses the url variable declared in the previous case, since all cases share
                    // the switch's scope. This item is only offered for FaceBookMember contacts.
                    url = "http://www.facebook.com/photos.php?id=" + contact.getId();
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(myIntent);
                    break;
            }
        }

        // Handled items still reach the superclass, so the return value is whatever it answers.
        return super.onContextItemSelected(item);
    }

    /**
     * Shared text prompt for renaming and adding contacts. When fillText is not null it prefills
     * the field. tag carries the contact for a rename and is null for an add; the OK handler casts
     * it only in the rename case.
     */
    private void showInputTextPopup(final InputAction action, int title, int hint, String fillText,
                                    final Object tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View promptView = factory.inflate(R.layout.dialog_prompt, null);
        builder.setView(promptView);
        final EditText inputPrompt = (EditText) promptView.findViewById(R.id.edittext_input_prompt);
        inputPrompt.setHint(hint);
        if (fillText != null) {
            inputPrompt.setText(fillText);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hides the keyboard as the dialog closes so it does not stay on screen over the
                // list.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputPrompt.getWindowToken(), 0);
                // The text is used exactly as typed; an empty string is passed to the task
                // unchanged.
                String inputText = inputPrompt.getEditableText().toString();
                switch (action) {
                    case RENAME_CONTACT:
                        final MsnContact contact = (MsnContact) tag;
                        new UpdateContact().execute(contact, inputText);
                        break;
                    case ADD_CONTACT:
                        new AddContact().execute(inputText);
                        break;
                }
            }
        });
        // Cancel has an empty handler, so the dialog's default dismissal is all that happens.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for the address of a contact to add. The host's menu calls it.
     */
    public void showAddContactPopup() {
        showInputTextPopup(InputAction.ADD_CONTACT, R.string.add_contact, R.string.hint_email, null, null);
    }

    /**
     * Builds the long-press menu for a contact row, and adds nothing for group rows.
     * FaceBookMember contacts get close and send items plus profile and photo links. Other
     * contacts get chat, custom name, block or unblock, delete and details, with the server-side
     * items disabled while the messenger is not connected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            MsnContact contact = (MsnContact) info.targetView.getTag();

            if (contact.getMemberType() == Member.MemberType.FaceBookMember) {
                // FaceBookMember contacts are titled by display name, the others by their id.
                menu.setHeaderTitle(contact.getDisplayName());

                // If there is a open chat thread then we show the close conversation.
                if (getMessenger().isChatThreadOpen(contact)) {
                    menu.add(0, MENU_CONTACT_CLOSE_CHAT, 0, getString(R.string.close_conversation));
                }

                // Only allow sending messages to facebook contacts while the facebook group is available.
                FacebookGroup group = getMessenger().getAddressBook().getContactList().getFacebookGroup();
                if (group != null && group.isAvailable()) {
                    menu.add(0, MENU_CONTACT_OPEN_CHAT, 0, getString(R.string.send_message));
                }

                menu.add(0, MENU_CONTACT_VIEW_PROFILE, 0, getString(R.string.view_profile));
                menu.add(0, MENU_CONTACT_VIEW_PHOTOS, 0, getString(R.string.view_photos));

            } else {
                menu.setHeaderTitle(contact.getId().toString());
                // Read once, so every connection-dependent item below is enabled or disabled from
                // the same state.
                boolean isLogged = getMessenger().isConnected();

                // If there is a open chat thread then we show the close conversation.
                if (getMessenger().isChatThreadOpen(contact)) {
                    menu.add(0, MENU_CONTACT_CLOSE_CHAT, 0, getString(R.string.close_conversation));
                }

                menu.add(0, MENU_CONTACT_OPEN_CHAT, 0, getString(R.string.send_message));
                // Both branches use the same item id; only the label changes, depending on whether
                // a custom name already exists.
                if (contact.getFriendlyName() != null) {
                    menu.add(0, MENU_CONTACT_EDIT_CUSTOM_NAME, 0, getString(R.string.edit_custom_name))
                            .setEnabled(isLogged);
                } else {
                    menu.add(0, MENU_CONTACT_EDIT_CUSTOM_NAME, 0, getString(R.string.add_custom_name))
                            .setEnabled(isLogged);
                }

                // If the contact is in the HI or BL list, then we allow the user to unblock this contact.
                if (contact.isInList(MembersRole.HI) || contact.isInList(MembersRole.BL)) {
                    // Exactly one of unblock and block is offered, chosen by the contact's current
                    // list membership.
                    menu.add(0, MENU_CONTACT_UNBLOCK, 0, getString(R.string.unblock)).setEnabled(isLogged);
                } else {
                    menu.add(0, MENU_CONTACT_BLOCK, 0, getString(R.string.block)).setEnabled(isLogged);
                }

                menu.add(0, MENU_CONTACT_DELETE, 0, getString(R.string.delete)).setEnabled(isLogged);
                menu.add(0, MENU_CONTACT_VIEW, 0, getString(R.string.view_contact_details));

                // The profile item appears only when the database holds a url. The same lookup
                // runs again when the item is chosen.
                String url = getMessenger().getAddressBook().getDatabaseHelper().getProfileURL(contact);
                if (url != null) {
                    menu.add(0, MENU_CONTACT_VIEW_PROFILE, 0, getString(R.string.view_profile));
                }
            }
        }
    }

    /**
     * A row tap selects the contact through the host callback, and any failure is only logged.
     * Returning false reports the click as not consumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        try {
            MsnContact contact = (MsnContact) v.getTag();
            contactCallback.onContactSelected(contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Redraws only the group row whose view tag is this group, if it is on screen. Posting to the
     * list runs the work on the UI thread, whatever thread the caller is on.
     */
    public void refreshGroupView(final MsnGroup group) {
        this.expandableList.post(new Runnable() {
            public void run() {
                View groupView = expandableList.findViewWithTag(group);
                if (groupView != null) {
                    groupView.invalidate();
                }
            }
        });
    }

    public void refreshContactList() {
        // Let's run our ui stuff on ui thread :)
        this.expandableList.post(new Runnable() {
            public void run() {
                // notifyDataSetChanged makes the list re-read the adapter and rebind its visible
                // rows.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void refreshContactView(final MsnUser contact) {
        // Let's run our ui stuff on ui thread :)
        this.expandableList.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Stores the collapsed state on the MsnGroup at the same index, so restoreExpandedGroups can
     * reapply it after the view is rebuilt. An index outside the group list is caught and only
     * logged.
     */
    public void onGroupCollapse(int groupPosition) {
        // If we can't get a reference the contact group skip.
        try {
            MsnGroup group = getMessenger().getAddressBook().getContactList().getGroups().get(groupPosition);
            group.setExpanded(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as onGroupCollapse, but marks the group as expanded.
     */
    public void onGroupExpand(int groupPosition) {
        // If we can't get a reference the contact group skip.
        try {
            MsnGroup group = getMessenger().getAddressBook().getContactList().getGroups().get(groupPosition);
            group.setExpanded(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroyContent(MessengerInterface messengerInterface) {
        // Unregisters the listener instances that initializeContent registered, so their events
        // stop driving this list.
        messengerInterface.unRegisterContactListListener(this.contactListListener);
        messengerInterface.unRegisterMessengerListener(this.messengerListener);
    }

    @Override
    public void initializeContent(MessengerInterface messengerInterface) {
        // A new adapter is made on each call, bound to the current activity and messenger
        // interface.
        this.adapter = new ContactListExpandableAdapter(this.getActivity(), messengerInterface);
        this.expandableList.setAdapter(adapter);
        // Groups are expanded before the scroll is restored, so the stored row index refers to the
        // same flattened layout as when it was saved.
        this.restoreExpandedGroups();
        this.restoreScroll();
        // Listeners are registered last, once the adapter exists, because their callbacks call
        // notifyDataSetChanged on it.
        messengerInterface.registerContactListListener(this.contactListListener);
        messengerInterface.registerMessengerListener(this.messengerListener);
    }

    /**
     * Turns contact-list events into redraws. Changes to a single contact go through
     * refreshContactView, and sync, add-completed and remove-completed events go through
     * refreshContactList. Events not overridden keep MsnContactListAdapter's behavior.
     */
    private class ContactListListener extends MsnContactListAdapter {

        public void contactAdded(MsnMessenger messenger, MsnContact contact) {
            refreshContactView(contact);
        }

        public void contactDisplayPictureChanged(MsnMessenger messenger, MsnContact contact) {
            refreshContactView(contact);
        }

        public void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser user, MsnObject msnObject) {
            refreshContactView(user);
        }

        /**
         * Unlike the other callbacks, this overload skips the adapter refresh. It sets the bitmap
         * directly on the badge of the row tagged with this user, and only while that row is on
         * screen.
         */
        public void contactDisplayPictureRetrieved(MsnMessenger messenger, final MsnUser user, final Bitmap bitmap) {

            // Let's change the quick contact badge display object pic.
            expandableList.post(new Runnable() {
                public void run() {

                    // Let's find the row showing this user.
                    View currentView = expandableList.findViewWithTag(user);

                    if (currentView != null) {
                        QuickContactBadge contactBadge = (QuickContactBadge) currentView
                                .findViewById(R.id.row_friend_quickContact);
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

        public void contactFriendlyNameChanged(MsnMessenger messenger, MsnContact contact) {
            refreshContactView(contact);
        }

        public void contactPersonalMessageChanged(MsnMessenger messenger, MsnContact contact) {
            refreshContactView(contact);
        }

        public void contactStatusChanged(MsnMessenger messenger, MsnContact contact) {
            refreshContactView(contact);
        }

        public void contactListSyncCompleted(MsnMessenger messenger) {
            refreshContactList();
        }

        public void contactAddCompleted(MsnMessenger messenger, MsnContact contact, MembersRole list) {
            refreshContactList();
        }

        public void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact) {
            refreshContactList();
        }
    }

    /**
     * Chat thread events redraw through the thread's contact, and close or network-state events
     * redraw the whole list.
     */
    private class MessengerListener extends MsnMessengerAdapter {

        public void onChatThreadClosed(ChatThread thread) {
            refreshContactView(thread.getThreadContact());
        }

        public void onChatThreadCreated(ChatThread thread) {
            refreshContactView(thread.getThreadContact());
        }

        public void onMessageReceived(ChatThread thread, ChatItem item) {
            refreshContactView(thread.getThreadContact());
        }

        public void onMessageRead(ChatThread thread, ChatItem item) {
            refreshContactView(thread.getThreadContact());
        }

        public void close(MsnMessenger messenger) {
            refreshContactList();
        }

        public void networkStateChanged() {
            refreshContactList();
        }
    }

    /**
     * Blocks one contact in the background by hiding it through the membership list. onPreExecute
     * shows a non-cancelable progress dialog, and onPostExecute dismisses it before showing the
     * result toast.
     */
    private class BlockContact extends AsyncTask<MsnContact, Void, Boolean> {

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {

            String message = getString(R.string.blocking_contact) + "...";
            progress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), message, true);
            progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(MsnContact... params) {
            // Only the first contact passed to execute is used.
            return getMessenger().getAddressBook().getMembershipList().hideContact(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            // The Boolean result is unboxed here; a false result gives the failure toast.
            if (result) {
                Toast.makeText(getActivity(), getString(R.string.contact_blocked), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.contact_not_blocked), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same dialog-then-toast pattern as BlockContact, but calls unhideContact and uses the unblock
     * messages.
     */
    private class UnblockContact extends AsyncTask<MsnContact, Void, Boolean> {

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            String message = getString(R.string.unblocking_contact) + "...";
            progress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), message, true);
            progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(MsnContact... params) {
            return getMessenger().getAddressBook().getMembershipList().unhideContact(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            if (result) {
                Toast.makeText(getActivity(), getString(R.string.contact_unblocked), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.contact_not_unblocked), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same dialog-then-toast pattern as BlockContact, started only from the delete confirmation,
     * and calls removeFriend on the contact list.
     */
    private class DeleteContact extends AsyncTask<MsnContact, Void, Boolean> {

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            String message = getString(R.string.deleting_contact) + "...";
            progress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), message, true);
            progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(MsnContact... params) {
            return getMessenger().getAddressBook().getContactList().removeFriend(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            if (result) {
                Toast.makeText(getActivity(), getString(R.string.contact_deleted), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.contact_not_deleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes Object parameters so the contact and the new name travel in one execute call, in that
     * order: params[0] is the MsnContact and params[1] is the name.
     */
    private class UpdateContact extends AsyncTask<Object, Void, Boolean> {

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            String message = getString(R.string.updating_contact) + "...";
            progress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), message, true);
            progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            MsnContact contact = (MsnContact) params[0];
            String friendlyName = (String) params[1];
            return getMessenger().getAddressBook().getContactList().setContactFriendlyName(contact, friendlyName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();

            if (result) {
                Toast.makeText(getActivity(), getString(R.string.contact_updated), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.contact_not_updated), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Unlike the other tasks, this one shows no progress dialog. The entered address goes to
     * addFriend with a null second argument.
     */
    private class AddContact extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // The list shows the new contact through the contactAdded callback.
            return getMessenger().getAddressBook().getContactList().addFriend(params[0], null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A single toast picks its text from the result.
            Toast.makeText(getActivity(), getString(result ? R.string.contact_added : R.string.contact_not_added), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plain holder for the first visible row position and its top offset in pixels, stored on the
     * messenger service while the view is rebuilt.
     */
    private class ExpandableScroll {
        private int index;
        private int top;
    }
}
