/*
 * Gives the MsnContactListListener callbacks empty bodies, so a listener registered through
 * EventDispatcher.addContactListListener can extend this class and override only the events it
 * handles. Callbacks run on whatever thread calls the dispatcher's fire method, in registration
 * order.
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
 * It is concrete rather than abstract, so an instance can be registered as a listener that ignores
 * every event.
 */
public class MsnContactListAdapter implements MsnContactListListener {
	
	public void membershipSyncProgress() {
		
	}
	
	public void contactSyncProgress() {
		
	}
	
	/**
	 * An override must match the name membershiptSyncStarted letter for letter; any other spelling
	 * adds a new method that the dispatcher never calls, and this empty one stays in effect.
	 */
	public void membershiptSyncStarted(MsnMessenger messenger) {
		
	}
	
	public void membershipSyncCompleted(MsnMessenger messenger) {
		
	}
	
	public void contactListSyncStarted(MsnMessenger messenger) {
		
	}
	
	public void contactListSyncCompleted(MsnMessenger messenger) {
		
	}
	
	public void ownerRoamingSyncStarted(MsnMessenger messenger) {
		
	}
	
	public void ownerRoamingSyncCompleted(MsnMessenger messenger) {
		
	}
	
	public void ownerRoamingUpdateStarted(MsnMessenger messenger) {
		
	}
	
	public void ownerRoamingUpdateCompleted(MsnMessenger messenger) {
		
	}
	
	/**
	 * Called after the dispatcher has already posted or cleared the online notification for this
	 * contact.
	 */
	public void contactStatusChanged(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	public void contactPersonalMessageChanged(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	public void contactFriendlyNameChanged(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	public void contactCurrentMediaChanged(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	public void contactEndPointDataChanged(MsnMessenger messenger, MsnUser contact) {
		
	}
	
	public void contactEndPointRemoved(MsnMessenger messenger, MsnUser user, GUID endpointGuid, ClientCapabilities.CapabilityType endPointCapabilities) {
		
	}
	
	public void contactDisplayPictureChanged(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	/**
	 * Two overloads share this name, one taking an MsnObject and one a Bitmap; overriding only one
	 * leaves the other a no-op.
	 */
	public void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser contact, MsnObject msnObject) {
		
	}
	
	public void contactDisplayPictureRetrieved(MsnMessenger messenger, MsnUser contact, Bitmap image) {
		
	}
	
	public void ownerStatusChanged(MsnMessenger messenger) {
		
	}
	
	public void ownerDisplayNameChanged(MsnMessenger messenger) {
		
	}
	
	public void ownerPersonalMessageChanged(MsnMessenger messenger) {
		
	}
	
	public void ownerDisplayPictureChanged(MsnMessenger messenger) {
		
	}
	
	public void ownerEndPointDataChanged(MsnMessenger messenger) {
		
	}
	
	public void ownerPrivateEndPointDataChanged(MsnMessenger messenger) {
		
	}

	/**
	 * Also overloaded, for a single contact and for an array of pending contacts, each fired by
	 * its own dispatcher method.
	 */
	public void contactAddedMe(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	public void contactAddedMe(MsnMessenger messenger, MsnContactPending[] pending) {
		
	}
	
	public void contactRemovedMe(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	public void contactAddCompleted(MsnMessenger messenger, MsnContact contact, MembersRole contactList) {
		
	}
	
	public void contactAddInGroupCompleted(MsnMessenger messenger, MsnContact contact, MsnGroup group) {
		
	}
	
	public void contactRemoveCompleted(MsnMessenger messenger, MsnContact contact, MembersRole contactList) {
		
	}
	
	public void contactRemoveFromGroupCompleted(MsnMessenger messenger, MsnContact contact, MsnGroup group) {
		
	}
	
	public void groupAddCompleted(MsnMessenger messenger, MsnGroup group) {
		
	}
	
	public void groupRemoveCompleted(MsnMessenger messenger, MsnGroup group) {
		
	}
	
	public void groupUpdatedCompleted(MsnMessenger messenger, MsnGroup group) {
		
	}

	/**
	 * Fired by fireContactUnhideCompleted, while contactBlock below is fired by
	 * fireContactHideCompleted.
	 */
	public void contactUnblock(MsnMessenger messenger, MsnContact contact) {
		
	}

	public void contactBlock(MsnMessenger messenger, MsnContact contact) {
		
	}

	public void contactAdded(MsnMessenger messenger, MsnContact contact) {
		
	}
	
	/**
	 * The single-argument form of contactRemoveCompleted, called by a different dispatcher
	 * overload than the MembersRole form above.
	 */
	public void contactRemoveCompleted(MsnMessenger messenger,
			MsnContact contact) {
		
	}
}
