/*
 * A CONTACT_JOIN entry recording which contact joined a conversation; its text is the localized
 * contact_joined string with each literal "%s" replaced by that contact's display name.
 */
package messenger.core.chat;

import android.content.Context;

import com.actionbarsherlock.R;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;

public class ChatJoin extends ChatItem{
	
	private MsnContact contact;

	public ChatJoin(long id,long timeStamp,MsnUser sender,MsnUser receiver,MsnContact contact) {
		super(id,timeStamp,sender,receiver,ChatItem.CONTACT_JOIN);
		this.contact = contact;
	}
	
	public ChatJoin(long timeStamp,MsnUser sender,MsnUser receiver,MsnContact contact) {
		super(timeStamp,sender,receiver,ChatItem.CONTACT_JOIN);
		this.contact = contact;
	}

	public MsnContact getContact() {
		return contact;
	}

	/**
	 * contact must not be null here.
	 */
	public String getString(Context ctx) {
		return ctx.getString(R.string.contact_joined).replace("%s",contact.getDisplayName());
	}


}
