/*
 * A TEXT entry holding a final message string, which getString and toString both return unchanged;
 * the Context argument is ignored, and a null message comes back as null.
 */
package messenger.core.chat;

import android.content.Context;

import messenger.core.addressbook.MsnUser;

public class ChatText extends ChatItem {
	
	private final String message;

	public ChatText(long id,long timeStamp,MsnUser sender,MsnUser receiver,String message) {
		super(id,timeStamp,sender,receiver,ChatItem.TEXT);
		this.message = message;
	}
	
	public ChatText(long timeStamp,MsnUser sender,MsnUser receiver,String message) {
		super(timeStamp,sender,receiver,ChatItem.TEXT);
		this.message = message;
	}

	@Override
	public String getString(Context ctx) {
		return message;
	}
	
	@Override
	public String toString(){
		return message;
	}

}
