package messenger.core.chat;

import android.content.Context;

import com.actionbarsherlock.R;

import messenger.core.addressbook.MsnUser;

public class ChatInvite extends ChatItem {
	private MsnUser invite;

	public ChatInvite(long id,long timeStamp,MsnUser sender,MsnUser receiver,MsnUser invite) {
		super(id,timeStamp,sender,receiver,ChatItem.INVITE_REQUEST);
		this.invite = invite;
	}
	
	public ChatInvite(long timeStamp,MsnUser sender,MsnUser receiver,MsnUser invite) {
		super(timeStamp,sender,receiver,ChatItem.INVITE_REQUEST);
		this.invite = invite;
	}
	
	public MsnUser getContact(){
		return this.invite;
	}

	/**
	 * String.replace swaps every literal "%s" for the invitee's display name, and invite must not
	 * be null.
	 */
	public String getString(Context ctx) {
		return ctx.getString(R.string.contact_invited).replace("%s", invite.getDisplayName());
	}

}
