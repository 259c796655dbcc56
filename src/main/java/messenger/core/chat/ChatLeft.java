/*
 * A CONTACT_LEFT entry naming the user who left; its text is the contact_left resource string with
 * every "%s" swapped for that user's display name, so contact must not be null when it renders.
 */
package messenger.core.chat;

import android.content.Context;

import com.actionbarsherlock.R;

import messenger.core.addressbook.MsnUser;

public class ChatLeft extends ChatItem {
	
	private MsnUser contact;

	public ChatLeft(long id,long timeStamp,MsnUser sender,MsnUser receiver,MsnUser contact) {
		super(id,timeStamp,sender,receiver,ChatItem.CONTACT_LEFT);
		this.contact = contact;
	}

	public ChatLeft(long timeStamp,MsnUser sender,MsnUser receiver,MsnUser contact) {
		super(timeStamp,sender,receiver,ChatItem.CONTACT_LEFT);
		this.contact = contact;
	}

	public MsnUser getContact() {
		return contact;
	}

	public String getString(Context ctx) {
		return ctx.getString(R.string.contact_left).replace("%s",contact.getDisplayName());
	}

}
