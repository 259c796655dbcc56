/*
 * A conversation entry of type DATE with no sender or receiver, whose display text is always
 * empty.
 */
package messenger.core.chat;

import android.content.Context;

public class ChatDate extends ChatItem {

	public ChatDate(long id,long timeStamp) {
		super(id,timeStamp,null,null,ChatItem.DATE);
	}


	public String getString(Context ctx) {
		return "";
	}

}
