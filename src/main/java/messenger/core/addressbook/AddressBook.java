package messenger.core.addressbook;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.contacts.MsnContactList;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembershipList;
import messenger.core.addressbook.owner.MsnOwner;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingADL;
import messenger.core.message.outgoing.OutgoingRML;

/**
 * Holds the membership list, contact list and owner of the signed-in user, and sends them to the
 * server at sign-in.
 */
public class AddressBook {
	@SuppressWarnings("unused")
	private static final String TAG = "Addressbook";
	
	private final MsnMessenger 				messenger;
	
	private final AddressBookDbAdapter		dbAdapter;
	
	/**
	 * Membership list.
	 */
	private final MembershipList 			membershipList;
	
	/**
	 * All the contact list.
	 */
	private final MsnContactList 			contactList;
	
	/**
	 * Login owner.
	 */
	private final MsnOwner					owner;

	/**
	 * Initialization
	 */
	private boolean							initialized = false;
	
	private boolean ADLSent = false;
	
	/**
	 * Data at signing.
	 */
	private boolean 						init = false;
	
	/**
	 * Constructor requires a Messenger object.
	 * @param messenger
	 */
	public AddressBook(MsnMessenger messenger, Context context) {
		this.messenger = messenger;
		// The database adapter is per user, keyed by the messenger's user id, under the cache's
		// internal files directory.
		this.dbAdapter = new AddressBookDbAdapter(context, messenger.getCache().getInternalFilesDirectory(), messenger.getUserId());
		this.owner = new MsnOwner(messenger.getUserId(), messenger, this);
		this.contactList = new MsnContactList(messenger, this);
		this.membershipList = new MembershipList(messenger, this);
	}
	
	public void openDatabase() {
	}
	
	public void closeDatabase() {
		dbAdapter.close();
	}
	
	public AddressBookDbAdapter getDatabaseHelper() {
		return this.dbAdapter;
	}
	
	/**
	 * Returns the membership list.
	 * @return MembershipList
	 */
	public MembershipList getMembershipList() {
		return membershipList;
	}
	
	/**
	 * Returns the contact list of the current user.
	 * @return MsnContactList
	 */
	public MsnContactList getContactList() {
		return this.contactList;
	}
	
	public MsnOwner getOwner() {
		return this.owner;
	}
	
	/**
	 * Called one time only, when the user logins.
	 **/
	public void initialize() {
		// Runs in a background thread
		Thread t = new Thread("Talkdroid AddressBook Initialization") {
			public void run() {
				dbAdapter.open();
				
				//only check initialization when it hasnt been already
				//initialized
				boolean succeed = true;
				// A later call skips list initialization and only re-sends the contact list.
				if ( !initialized ) {
					// The && short-circuit keeps this order: the contact list is initialized only
					// when the membership list succeeded.
					succeed = membershipList.initialize() && contactList.initialize();
					
					//only update this contact when the addressbook was succesfully updated
					if ( succeed ) {
						owner.initialize();
					}
					
					//set initialized flag
					initialized = succeed;
				}
				
				if ( succeed ) {
					//once login finished notify the messenger that finished
					//initialization
					messenger.getEventDispatcher().fireSignInCompleted();
					// Sent only after sign-in completion has been fired.
					sendContactList();
				} else {
					messenger.getEventDispatcher().fireSignInContactListProblem();
				}
			}
		};
		t.start();
	}
	
	public void end() {
		dbAdapter.close();
	}
	
	/**
	 * Synchronizes membership list, contact list and owner after the given delay.
	 */
	public void synchronize(final int delay) {
		//process asynchronously this message
		new Thread() {
			public void run() {
				try {
					Thread.sleep(delay);
					membershipList.synchronize();
					contactList.synchronize();
					owner.synchronize();
				} catch (InterruptedException e) {}
			}
		}.start();
	}
	
	/**
	 * Updates the membership and contact list.
	 */
	public void updateContacts() {
		membershipList.synchronize();
		contactList.synchronize();
	}
	
	/**
	 * Updates the membership list.
	 */
	public void updateMembershipList() {
		membershipList.synchronize();
	}

	private void sendPartialContactList(Queue<MsnContact> contacts) {
		// An empty queue sends nothing, so a final empty batch costs no message.
		if (contacts.size() > 0) {
			OutgoingADL outgoingADL = new OutgoingADL();
			outgoingADL.addContacts(contacts, dbAdapter);
			messenger.send(outgoingADL);
		}
	}
	
	/**
	 * Send the owner and the contact list (first time after signing in) to
	 * the server, in batches of 65 contacts.
	 */
	public void sendContactList() {		
		//first send our owner
		OutgoingADL outgoingADLOwner = new OutgoingADL();
		outgoingADLOwner.setOwner(owner);
		messenger.send(outgoingADLOwner);		
		
		//send contacts
		Collection<MsnContact> contacts = contactList.getContacts();
		if ( contacts != null && contacts.size() > 0 ) {
			Queue<MsnContact> contactsQueue = new LinkedList<MsnContact>();
			for(MsnContact contact : contacts) {
				//skip facebook contacts
				if ( contact.getMemberType() != Member.MemberType.FaceBookMember ) {
					contactsQueue.add(contact);	
				}
				
				//check if we should send this contacts
				if ( contactsQueue.size() == 65 ) {
					sendPartialContactList(contactsQueue);
					// Emptied after sending so the next batch starts with nothing.
					contactsQueue.clear();
				}
			}
			//at end send any remaining contacts
			sendPartialContactList(contactsQueue);
			// Facebook sign-in is tried only when the contact list is non-empty.
			signInFacebook();
			
			// Both branches mark the list as sent and then put the owner's initial information.
			ADLSent = true;
			processInit();
		}else{
			ADLSent = true;
			processInit();
		}
	}
	
	public void signInFacebook() {
		FacebookGroup fb = getContactList().getFacebookGroup();
		if (fb != null) {
			if (!fb.isSignedIn()) {
				// The preference defaults to true, so Facebook is used unless it is turned off.
				if(messenger.getPreferences().getBoolean("network_facebook", true)) {
					//only sign in facebook when the owner is neither hidden nor offline
					MsnUserStatus status = messenger.getOwner().getStatus(); 
					if (status != MsnUserStatus.HIDE && status != MsnUserStatus.OFFLINE) {
						OutgoingADL outgoingFacebook = new OutgoingADL();
						outgoingFacebook.setFacebook();
						messenger.send(outgoingFacebook);
					}
				}
			}
		}
	}
	
	public void signOutFacebook() {
		FacebookGroup fb = getContactList().getFacebookGroup();
		if (fb != null) {
			if (fb.isSignedIn()) {
				OutgoingRML outgoingFacebook = new OutgoingRML();
				outgoingFacebook.setFacebook();
				messenger.send(outgoingFacebook);
			}
		}
	}
	
	public boolean isADLSent(){
		return ADLSent;
	}
	
	/**
	 * Sets init, which setInit and isInit expose.
	 */
	public void processInit() {
		messenger.getOwner().putOwnerInitialInformation();
		init = true;
	}
	
	public void setInit(boolean value) {
		init = value;
	}
	
	public boolean isInit() {
		return init;
	}
}
