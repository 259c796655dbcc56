package messenger.core.chat;

import android.content.Context;

import com.actionbarsherlock.R;

import messenger.core.addressbook.MsnUser;

public class ChatInvite extends ChatItem {
	private MsnUser invitee;

	public ChatInvite(long id,long timeStamp,MsnUser sender,MsnUser receiver,MsnUser invitee) {
		super(id,timeStamp,sender,receiver,ChatItem.INVITE_REQUEST);
		this.invitee = invitee;
	}
	
	public ChatInvite(long timeStamp,MsnUser sender,MsnUser receiver,MsnUser invitee) {
		super(timeStamp,sender,receiver,ChatItem.INVITE_REQUEST);
		this.invitee = invitee;
	}
	
	public MsnUser getContact(){
		return this.invitee;
	}

	/**
	 * String.replace swaps every literal "%s" for the invitee's display name, and invitee must not
	 * be null.
	 */
	public String getString(Context ctx) {
		return ctx.getString(R.string.contact_invited).replace("%s", invitee.getDisplayName());
	}

}
