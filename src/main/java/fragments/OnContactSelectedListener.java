/*
 * Callbacks a host receives when a contact is chosen and when full-screen display is requested or
 * released.
 */
package fragments;

import messenger.core.addressbook.contacts.MsnContact;

public interface OnContactSelectedListener {
	public void onContactSelected(MsnContact selectedContact);
	public void onFullScreenRequired();
	public void onFullScreenNotRequired();
}
