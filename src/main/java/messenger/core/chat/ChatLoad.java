/*
 * A LOAD_MESSAGES entry with no sender or receiver and empty display text.
 */
package messenger.core.chat;

import android.content.Context;

public class ChatLoad extends ChatItem {

	public ChatLoad(long id,long timeStamp) {
		super(id,timeStamp,null,null,ChatItem.LOAD_MESSAGES);
	}
	
	public String getString(Context ctx) {
		return "";
	}

}
