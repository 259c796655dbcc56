package views;

import messenger.core.addressbook.contacts.MsnContact;

/**
 * Interface for handling subclick action on the contact list
 */
public interface ContactListAction {

	/**
	 * Receives the contact the user picked from the list.
	 */
	public void onContactSelected(MsnContact selectedContact);
	
}
