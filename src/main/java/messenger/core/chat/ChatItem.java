/*
 * Holds the state shared by every conversation entry: a time stamp, a sender and receiver, an id
 * and one of the type codes below. Each subclass passes its own code to the constructor, and
 * getType and getItemType both return it. Subclasses supply the display text through getString.
 */
package messenger.core.chat;

import android.content.Context;

import messenger.core.addressbook.MsnUser;

/**
 *  The {@link ChatItem} is the base class for all
 *  items that can be shown in a conversation.
 *  <br>A ChatItem corresponds to a message
 *  
 */
public abstract class ChatItem {
	/**
	 * Fixed per subclass; for example ChatText passes TEXT (0), ChatFile passes FILE (2) and
	 * ChatDate passes DATE (8).
	 */
	public static final int TEXT = 0;
	public static final int NUDGE = 1;
	public static final int FILE = 2;
	public static final int VOICELIP = 3;
	public static final int INVITE_REQUEST = 4;
	public static final int CONTACT_JOIN = 5;
	public static final int CONTACT_LEFT = 6;
	public static final int LOAD_MESSAGES = 7;
	public static final int DATE = 8;
	
	private final long timeStamp;
	private final MsnUser sender;
	private final MsnUser receiver;
	/**
	 * Left non-final so an id can be assigned after creation through setId; the constructor
	 * without an id leaves it at 0.
	 */
	private long id;
	private final int messageType;
	
	public ChatItem(long id,long timeStamp,MsnUser sender,MsnUser receiver,int type){
		this.id = id;
		this.timeStamp = timeStamp;
		this.sender = sender;
		this.receiver = receiver;
		this.messageType = type;
	}
	
	public ChatItem(long timeStamp,MsnUser sender,MsnUser receiver,int type){
		this.timeStamp = timeStamp;
		this.sender = sender;
		this.receiver = receiver;
		this.messageType = type;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public int getType(){
		return this.messageType;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}

	public MsnUser getSender() {
		return sender;
	}

	public MsnUser getReceiver() {
		return receiver;
	}

	public int getItemType() {
		return messageType;
	}
	
	/**
	 * The Context lets subclasses build their text from localized string resources.
	 */
	public abstract String getString(Context ctx);
}
