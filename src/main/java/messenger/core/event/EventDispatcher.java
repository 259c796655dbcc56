/*
 * Fans out messenger, contact-list and P2P application events to three separate listener lists,
 * each a copy-on-write list that ignores null and duplicate registrations. Each fire method walks
 * its list in registration order and makes one callback per listener, passing the MsnMessenger
 * given at construction where the callback takes it. Lifecycle and sync events first update the
 * messenger's status flags, and some also refresh the notification manager, so listeners already
 * see the new state when they are called. Start and complete pairs add and then remove a matching
 * status flag, so callers are expected to fire both halves of each pair.
 */
package messenger.core.event;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.MsnContactPending;
import messenger.core.MsnObject;
import messenger.core.addressbook.ClientCapabilities;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.p2p.apps.P2PApplicationListener;
import messenger.core.session.MsnSession;
import messenger.core.util.GUID;

public class EventDispatcher {
	
	/**
	 * Passed to most callbacks and used for every status-flag and notification update; it is
	 * assigned only in the constructor.
	 */
	private MsnMessenger messenger;
	
	/**
	 * CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
	 * from inside a callback without a ConcurrentModificationException; such changes take effect
	 * from the next event, not the one being delivered.
	 */
	private final List<MsnMessengerListener> messengerListeners =
		new CopyOnWriteArrayList<MsnMessengerListener>();
	/**
	 * Receives contact-list, owner-profile and sync events, with the same snapshot iteration as
	 * messengerListeners.
	 */
	private final List<MsnContactListListener> contactListListeners =
		new CopyOnWriteArrayList<MsnContactListListener>();
	/**
	 * Receives P2P application events; it is a separate list, so registering here does not
	 * subscribe to messenger or contact-list events.
	 */
	private final List<P2PApplicationListener> applicationListeners =
		new CopyOnWriteArrayList<P2PApplicationListener>();
	
	public EventDispatcher(MsnMessenger messenger) {
		this.messenger = messenger;
	}
	
	/**
	 * Null is ignored, and a listener already present (by equals) is not added a second time, so
	 * registering it again does not double its callbacks.
	 */
	public void addMessengerListener(MsnMessengerListener messengerListener) {
		if (messengerListener != null && !messengerListeners.contains(messengerListener))
			messengerListeners.add(messengerListener);
	}

	/**
	 * Removal also matches by equals; removing null or a listener that was never added does
	 * nothing.
	 */
	public void removeMessengerListener(MsnMessengerListener messengerListener) {
		if (messengerListener != null) messengerListeners.remove(messengerListener);
	}

	/**
	 * An exception thrown by a listener propagates out of this loop, and the listeners after it
	 * get no callback for this event; the same holds for every fire method here.
	 */
	public void fireLoginStarted() {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.loginStarted(messenger);
		}
	}
	
	public void fireLoginCompleted() {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.loginCompleted(messenger);
		}
	}
	
	/**
	 * SIGNING_IN is set before listeners run, so a listener that queries the messenger sees
	 * sign-in in progress.
	 */
	public void fireSignInStarted() {
		messenger.addMessengerStatus(MsnMessenger.MessengerStatus.SIGNING_IN);
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.signInStarted(messenger);
		}
	}
	
	/**
	 * Clears SIGNING_IN without setting SIGNED_IN, so while listeners handle the problem the
	 * messenger has neither flag.
	 */
	public void fireSignInContactListProblem() {
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.SIGNING_IN);
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.signInContactListProblem(messenger);
		}
	}

	/**
	 * Order matters: RECONNECTING and SIGNING_IN are cleared and SIGNED_IN is set, then the
	 * signed-in time is recorded and the status notification is built from the owner, all before
	 * listeners are called, so they observe a fully signed-in messenger.
	 */
	public void fireSignInCompleted() {
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.RECONNECTING);
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.SIGNING_IN);
		messenger.addMessengerStatus(MsnMessenger.MessengerStatus.SIGNED_IN);
		messenger.getNotificationManager().setSignedInTime();
		messenger.getNotificationManager().setStatusNotification(
				messenger.getOwner());
		
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.signInCompleted(messenger);
		}
	}
	
	/**
	 * The no-argument removeMessengerStatus overload runs before listeners, so they see the status
	 * it leaves; the disconnect reason is forwarded unchanged.
	 */
	public void fireLogout(MsnSession.DisconnectReason reason) {
		messenger.removeMessengerStatus();
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.logout(messenger, reason);
		}
	}
	
	/**
	 * Same status step as fireLogout, but listeners get close with no reason.
	 */
	public void fireSessionClosed() {
		messenger.removeMessengerStatus();
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.close(messenger);
		}
	}
	
	/**
	 * Only reports the throwable to listeners; no status flag changes here.
	 */
	public void fireExceptionCaught(Throwable e) {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.exceptionCaught(messenger, e);
		}
	}
	
	/**
	 * Chat-thread events go to messenger listeners, not to the contact-list or application lists,
	 * and they pass the thread instead of the messenger.
	 */
	public void fireOnChatThreadCreated(ChatThread chatThread) {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.onChatThreadCreated(chatThread);
		}
	}
	
	public void fireOnChatThreadClosed(ChatThread chatThread) {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.onChatThreadClosed(chatThread);
		}
	}
	
	public void fireOnMessageReceived(ChatThread chatThread, ChatItem chatItem) {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.onMessageReceived(chatThread, chatItem);
		}
	}
	
	public void fireOnMessageRead(ChatThread chatThread, ChatItem chatItem) {
		for (MsnMessengerListener messengerListener : messengerListeners) {
			messengerListener.onMessageRead(chatThread, chatItem);
		}
	}
	
	/**
	 * Same null and duplicate rules as addMessengerListener.
	 */
	public void addContactListListener(
		MsnContactListListener contactListListener) {
		if (contactListListener != null
			&& !contactListListeners.contains(contactListListener))
			contactListListeners.add(contactListListener);
	}

	public void removeContactListListener(
		MsnContactListListener contactListListener) {
		if (contactListListener != null)
			contactListListeners.remove(contactListListener);
	}
	
	/**
	 * Adds SYNCHRONIZING_MEMBERS before listeners run; among these methods only
	 * fireMembershipSyncCompleted removes that flag by name.
	 */
	public void fireMembershipSyncStarted() {
		messenger.addMessengerStatus(MsnMessenger.MessengerStatus.SYNCHRONIZING_MEMBERS);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.membershiptSyncStarted(messenger);
		}
	}
	
	/**
	 * Progress events touch no status flag and pass no messenger, so they can be fired any number
	 * of times between start and completion.
	 */
	public void fireMembershipSyncProgress() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.membershipSyncProgress();
		}
	}
	
	public void fireContactSyncProgress() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactSyncProgress();
		}
	}
	
	public void fireMembershipSyncCompleted() {
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.SYNCHRONIZING_MEMBERS);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.membershipSyncCompleted(messenger);
		}
	}
	
	/**
	 * SYNCHRONIZING_CONTACTS is paired with fireContactListSyncCompleted in the same way as the
	 * membership flag.
	 */
	public void fireContactListSyncStarted() {
		messenger.addMessengerStatus(MsnMessenger.MessengerStatus.SYNCHRONIZING_CONTACTS);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactListSyncStarted(messenger);
		}
	}
	
	public void fireContactListSyncCompleted() {
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.SYNCHRONIZING_CONTACTS);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactListSyncCompleted(messenger);
		}
	}
	
	/**
	 * Owner profile sync and profile update use separate flags, SYNCHRONIZING_PROFILE and
	 * UPDATING_PROFILE, so completing one does not remove the other's flag.
	 */
	public void fireRoamingProfileSyncStarted() {
		messenger.addMessengerStatus(MsnMessenger.MessengerStatus.SYNCHRONIZING_PROFILE);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerRoamingSyncStarted(messenger);
		}
	}
	
	public void fireRoamingProfileSyncCompleted() {
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.SYNCHRONIZING_PROFILE);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerRoamingSyncCompleted(messenger);
		}
	}
	
	public void fireRoamingProfileUpdateStarted() {
		messenger.addMessengerStatus(MsnMessenger.MessengerStatus.UPDATING_PROFILE);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerRoamingUpdateStarted(messenger);
		}
	}
	
	public void fireRoamingProfileUpdateCompleted() {
		messenger.removeMessengerStatus(MsnMessenger.MessengerStatus.UPDATING_PROFILE);
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerRoamingUpdateCompleted(messenger);
		}
	}
	
	/**
	 * Chooses the online notification from the old and new status before listeners run. Previous
	 * OFFLINE with a new status other than OFFLINE or HIDE posts it; a previous status other than
	 * OFFLINE or HIDE with a new OFFLINE or HIDE clears it. OFFLINE to HIDE, HIDE to a visible
	 * status, and an unchanged status match neither branch. A null previousStatus fails both the
	 * OFFLINE and HIDE checks, so it can only clear. The contact must not be null, because its
	 * status is read.
	 */
	public void fireContactStatusChanged(MsnContact contact, MsnUserStatus previousStatus) {
		
		if(MsnUserStatus.OFFLINE.equals(previousStatus) && !MsnUserStatus.OFFLINE.equals(contact.getStatus()) &&
				!MsnUserStatus.HIDE.equals(contact.getStatus())) {
			messenger.getNotificationManager().notifyContactOnline(contact);
		} else if(!MsnUserStatus.OFFLINE.equals(previousStatus) && !MsnUserStatus.HIDE.equals(previousStatus) &&
				(MsnUserStatus.OFFLINE.equals(contact.getStatus()) || MsnUserStatus.HIDE.equals(contact.getStatus()))) {
			messenger.getNotificationManager().clearContactOnline(contact);
		}
		
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactStatusChanged(messenger, contact);
		}
	}

	public void fireContactPersonalMessageChanged(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactPersonalMessageChanged(messenger, contact);
		}
	}
	
	public void fireContactFriendlyNameChanged(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactFriendlyNameChanged(messenger, contact);
		}
	}
	
	public void fireContactCurrentMediaChanged(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactCurrentMediaChanged(messenger, contact);
		}
	}
	
	/**
	 * Takes an MsnUser rather than an MsnContact, unlike the contact change events above.
	 */
	public void fireContactEndPointDataChanged(MsnUser user) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactEndPointDataChanged(messenger, user);
		}
	}
	
	/**
	 * The removed endpoint's GUID and capability type are forwarded unchanged to each listener.
	 */
	public void fireContactEndPointRemoved(MsnUser user, GUID endpointGuid, ClientCapabilities.CapabilityType endPointCapabilities) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactEndPointRemoved(messenger, user, endpointGuid, endPointCapabilities);
		}
	}
	
	public void fireContactDisplayPictureChanged(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactDisplayPictureChanged(messenger, contact);
		}
	}
	
	/**
	 * Two overloads share this name: this one forwards an MsnObject and the next an Android
	 * Bitmap, each to the listener method with the matching parameter type.
	 */
	public void fireContactDisplayPictureRetrieved(MsnUser contact, MsnObject msnObject) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactDisplayPictureRetrieved(messenger, contact, msnObject);
		}
	}
	
	public void fireContactDisplayPictureRetrieved(MsnUser contact, Bitmap image) 
	{
		for (MsnContactListListener contactListListener : contactListListeners) 
		{
			contactListListener.contactDisplayPictureRetrieved(messenger,
				contact, image);
		}
	}
	
	/**
	 * Refreshes the status notification from the current owner before listeners run, as
	 * fireSignInCompleted does, so the notification follows owner status changes.
	 */
	public void fireOwnerStatusChanged() {
		messenger.getNotificationManager().setStatusNotification(
				messenger.getOwner());
			
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerStatusChanged(messenger);
		}
	}
	
	public void fireOwnerDisplayNameChanged() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerDisplayNameChanged(messenger);
		}
	}
	
	public void fireOwnerPersonalMessageChanged() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerPersonalMessageChanged(messenger);
		}
	}
	
	public void fireOwnerDisplayPictureChanged() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerDisplayPictureChanged(messenger);
		}
	}
	
	public void fireOwnerEndPointDataChanged() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerEndPointDataChanged(messenger);
		}
	}
	
	public void fireOwnerPrivateEndPointDataChanged() {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.ownerPrivateEndPointDataChanged(messenger);
		}
	}
	
	/**
	 * Overloaded: this one takes a single MsnContact and the next an array of pending contacts,
	 * each matched to the listener overload of the same shape; the array is passed as is, so an
	 * empty array reaches listeners unchanged.
	 */
	public void fireContactAddedMe(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactAddedMe(messenger, contact);
		}
	}
	
	public void fireContactAddedMe(MsnContactPending[] pending) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactAddedMe(messenger, pending);
		}
	}
	
	public void fireContactRemovedMe(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactRemovedMe(messenger, contact);
		}
	}
	
	public void fireContactAddCompleted(MsnContact contact, MembersRole contactList) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactAddCompleted(messenger, contact, contactList);
		}
	}
	
	public void fireContactAddInGroupCompleted(MsnContact contact, MsnGroup group) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactAddInGroupCompleted(messenger, contact, group);
		}
	}
	
	/**
	 * This MembersRole form and the single-argument form below call different listener overloads
	 * of the same name.
	 */
	public void fireContactRemoveCompleted(MsnContact contact, MembersRole contactList) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactRemoveCompleted(messenger, contact, contactList);
		}
	}
	
	public void fireContactRemoveCompleted(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactRemoveCompleted(messenger, contact);
		}
	}
	
	public void fireContactRemoveFromGroupCompleted(MsnContact contact, MsnGroup group) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactRemoveFromGroupCompleted(messenger, contact, group);
		}
	}
	
	public void fireGroupAddCompleted(MsnGroup group) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.groupAddCompleted(messenger, group);
		}
	}
	
	public void fireGroupRemoveCompleted(MsnGroup group) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.groupRemoveCompleted(messenger, group);
		}
	}
	
	public void fireGroupUpdatedCompleted(MsnGroup group) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.groupUpdatedCompleted(messenger, group);
		}
	}
	
	/**
	 * Goes to messenger listeners with no arguments at all, unlike the other messenger events.
	 */
	public void fireNetworkSateChanged()
	{
		for (MsnMessengerListener messengerListener : messengerListeners) 
		{
			messengerListener.networkStateChanged();
		}
	}
	
	/**
	 * Hide and unhide completions reach listeners through the methods contactUnblock and
	 * contactBlock.
	 */
	public void fireContactUnhideCompleted(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactUnblock(messenger, contact);
		}
	}
	
	public void fireContactHideCompleted(MsnContact contact) {
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactBlock(messenger, contact);
		}
	}
	
	public void fireContactAdded(MsnContact contact){
		for (MsnContactListListener contactListListener : contactListListeners) {
			contactListListener.contactAdded(messenger, contact);
		}
		
	}

	/**
	 * Same null and duplicate rules as the other add methods.
	 */
	public void addApplicationListener(
			P2PApplicationListener applicationListener) {
		if (applicationListener != null
				&& !applicationListeners.contains(applicationListener))
			applicationListeners.add(applicationListener);
	}
	
	public void removeApplicationListener(
			P2PApplicationListener applicationListener) {
		if (applicationListener != null)
			applicationListeners.remove(applicationListener);
	}
	
	/**
	 * Calls applicationInivitationSent as the listener interface spells it; none of the
	 * application events pass the messenger.
	 */
	public void fireApplicationInvitationSent(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationInivitationSent(session, application);
		}
	}
	
	public void fireApplicationInvitationReceived(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationInvitationReceived(session, application);
		}
	}
	
	public void fireApplicationStatusChanged(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationStatusChanged(session, application);
		}
	}
	
	public void fireApplicationCancelled(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationCancelled(session, application);
		}
	}
	
	public void fireApplicationError(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationError(session, application);
		}
	}
	
	public void fireApplicationFinished(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationFinished(session, application);
		}
	}
	
	public void fireApplicationAccepted(P2PSession session, P2PApplication application) {
		for (P2PApplicationListener applicationListener : applicationListeners) {
			applicationListener.applicationAccepted(session, application);
		}
	}
	
}
