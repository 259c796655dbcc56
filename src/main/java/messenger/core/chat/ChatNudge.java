package messenger.core.chat;

import android.content.Context;

import com.actionbarsherlock.R;

import messenger.core.addressbook.MsnUser;

public class ChatNudge extends ChatItem {
	private boolean received;
	/**
	 * <p> The constructor of class.
	 * @param received true if the nudge was received, false if it was sent
	 * 
	 */
	public ChatNudge(long id,long timeStamp,MsnUser sender,MsnUser receiver,boolean received) {
		super(id,timeStamp,sender,receiver,ChatItem.NUDGE);
		this.received = received;
	}

	public ChatNudge(long timeStamp,MsnUser sender,MsnUser receiver,boolean received) {
		super(timeStamp,sender,receiver,ChatItem.NUDGE);
		this.received = received;
	}
	
	/**
	 * Only the direction changes the text: received and sent nudges use different resources.
	 */
	public String getString(Context ctx) {
		return received ? ctx.getString(R.string.nudge_received) : ctx.getString(R.string.nudge_sent);
	}
}
