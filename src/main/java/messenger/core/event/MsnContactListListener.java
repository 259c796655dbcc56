/*
 * Declares callbacks for the address-book sync phases, for contact and owner changes, for
 * membership requests, and for contact, group and list edits. Most receive the MsnMessenger that
 * raised the event; the two progress callbacks receive no arguments.
 */
package messenger.core.event;

import android.graphics.Bitmap;

import messenger.core.MsnContactPending;
import messenger.core.MsnObject;
import messenger.core.addressbook.ClientCapabilities;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.GUID;

/**
 * Contact-list, owner and address-book events fired by EventDispatcher. MsnContactListAdapter has
 * empty bodies for all of them.
 */
public interface MsnContactListListener {

	/**
	 * The progress callbacks take no arguments, unlike the started and completed pairs below.
	 */
	void membershipSyncProgress();
	void contactSyncProgress();
	/**
	 * The membership, contact-list and owner-roaming phases each report a started event and a
	 * completed event.
	 */
	void membershiptSyncStarted(MsnMessenger messenger);
	void membershipSyncCompleted(MsnMessenger messenger);
	void contactListSyncStarted(MsnMessenger messenger);
	void contactListSyncCompleted(MsnMessenger messenger);
	void ownerRoamingSyncStarted(MsnMessenger messenger);
	void ownerRoamingSyncCompleted(MsnMessenger messenger);
	void ownerRoamingUpdateStarted(MsnMessenger messenger);
	void ownerRoamingUpdateCompleted(MsnMessenger messenger);
	void contactStatusChanged(MsnMessenger messenger, MsnContact contact);
	void contactPersonalMessageChanged(MsnMessenger messenger, MsnContact contact);
	void contactFriendlyNameChanged(MsnMessenger messenger, MsnContact contact);
	void contactCurrentMediaChanged(MsnMessenger messenger, MsnContact contact);
	/**
	 * Endpoint events take an MsnUser rather than an MsnContact.
	 */
	void contactEndPointDataChanged(MsnMessenger messenger, MsnUser contact);
	/**
	 * Reports the removed endpoint's GUID and its capability type along with the user.
	 */
	void contactEndPointRemoved(MsnMessenger messenger, MsnUser user, GUID endpointGuid, ClientCapabilities.CapabilityType endPointCapabilities);
	void contactDisplayPictureChanged(MsnMessenger messenger, MsnContact contact);
	/**
	 * There are two overloads: this one carries the picture's MsnObject descriptor, and the next
	 * one the decoded Bitmap.
	 */
	void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser contact, MsnObject msnObject);
	void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser contact, Bitmap image);
	void ownerStatusChanged(MsnMessenger messenger);
	void ownerDisplayNameChanged(MsnMessenger messenger);
	void ownerPersonalMessageChanged(MsnMessenger messenger);
	void ownerDisplayPictureChanged(MsnMessenger messenger);
	/**
	 * The owner events carry only the messenger.
	 */
	void ownerEndPointDataChanged(MsnMessenger messenger);
	/**
	 * Separate from ownerEndPointDataChanged; this one is for the private endpoint data.
	 */
	void ownerPrivateEndPointDataChanged(MsnMessenger messenger);
	void contactAddedMe(MsnMessenger messenger, MsnContact contact);
	/**
	 * The batch overload delivers several pending membership requests at once.
	 */
	void contactAddedMe(MsnMessenger messenger, MsnContactPending[] pending);
	void contactRemovedMe(MsnMessenger messenger, MsnContact contact);
	/**
	 * contactList names the list, as a MembersRole, that the contact was added to.
	 */
	void contactAddCompleted(MsnMessenger messenger, MsnContact contact, MembersRole contactList);
	void contactAddInGroupCompleted(MsnMessenger messenger, MsnContact contact, MsnGroup group);
	/**
	 * The overload at the end of the interface has no list argument.
	 */
	void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact, MembersRole contactList);
	void contactRemoveFromGroupCompleted(MsnMessenger messenger, MsnContact contact, MsnGroup group);
	void groupAddCompleted(MsnMessenger messenger, MsnGroup group);
	void groupRemoveCompleted(MsnMessenger messenger, MsnGroup group);
	void groupUpdatedCompleted(MsnMessenger messenger, MsnGroup group);
	void contactUnblock(MsnMessenger messenger, MsnContact contact);
	void contactBlock(MsnMessenger messenger, MsnContact contact);
	void contactAdded(MsnMessenger messenger, MsnContact contact);
	void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact);
}
