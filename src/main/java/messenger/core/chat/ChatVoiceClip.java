package messenger.core.chat;

import android.content.Context;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;

/**
 * <p> This class represents a voice clip instance.
 * 
 * <p> A voice clip holds the path of a local file and, optionally,
 * the {@link MsnObject} describing it.
*/
public class ChatVoiceClip extends ChatItem {
	
	private final String path;
	/**
	 * false for clips the local user sends, as in sendVoiceClip.
	 */
	private final boolean received;
	private final MsnObject voiceClip;
	
	/**
	 * Constructor of class.
	 * 
	 * @param id
	 * @param timeStamp
	 * @param sender
	 * @param receiver
	 * @param received
	 * @param filePath
	 */
	public ChatVoiceClip(long id,long timeStamp,MsnUser sender,MsnUser receiver,boolean received,String filePath) {
		super(id,timeStamp,sender,receiver,ChatItem.VOICELIP);
		this.received = received;
		this.path = filePath;
		// Built without an MsnObject, so getVoiceClip returns null for this item.
		this.voiceClip = null;
	}
	
	public ChatVoiceClip(long timeStamp,MsnUser sender,MsnUser receiver,boolean received,String filePath) {
		super(timeStamp,sender,receiver,ChatItem.VOICELIP);
		this.received = received;
		this.path = filePath;
		this.voiceClip = null;
	}
	
	public ChatVoiceClip(long timeStamp,MsnUser sender,MsnUser receiver,boolean received,String filePath,MsnObject voiceClip) {
		super(timeStamp,sender,receiver,ChatItem.VOICELIP);
		this.received = received;
		this.path = filePath;
		this.voiceClip = voiceClip;
	}
	
	public MsnObject getVoiceClip() {
		return voiceClip;
	}
	
	public String getPath(){
		return this.path;
	}
	
	/**
	 * The text is the file path itself, not a localized string.
	 */
	public String getString(Context ctx) {
		return path;
	}
}
