/*
 * A FILE chat entry that carries either a local File with preview bytes, as when the local user
 * sends one, or a TransferInfo describing a transfer; getString renders only the TransferInfo.
 */
package messenger.core.chat;

import android.content.Context;

import java.io.File;

import messenger.core.addressbook.MsnUser;

public class ChatFile extends ChatItem {
	private File file;
	private byte[] preview;
	private TransferInfo transferInfo;
	
	public ChatFile(long timeStamp,MsnUser sender,MsnUser receiver,boolean received, File file, byte[] preview) {
		super(timeStamp,sender,receiver,ChatItem.FILE);
		this.file = file;
		this.preview = preview;
	}
	
	
	/**
	 * Only this constructor sets the id; the other two leave it at 0 until setId is called.
	 */
	public ChatFile(long id,long timeStamp,MsnUser sender,MsnUser receiver,boolean received, TransferInfo transferInfo) {
		super(id,timeStamp,sender,receiver,ChatItem.FILE);
		this.transferInfo = transferInfo;
	}
	
	public ChatFile(long timeStamp,MsnUser sender,MsnUser receiver,boolean received, TransferInfo transferInfo) {
		super(timeStamp,sender,receiver,ChatItem.FILE);
		this.transferInfo = transferInfo;
	}
	
	
	/**
	 * The File-based constructor leaves transferInfo null, so setTransferInfo must run before this
	 * is called on such an item.
	 */
	public String getString(Context ctx) {
		return transferInfo.toString();
	}
	
	
	public TransferInfo getInfo(){
		return this.transferInfo;
	}
	
	public void setTransferInfo(TransferInfo transferInfo) {
		this.transferInfo = transferInfo;
	}

	public File getFile() {
		return file;
	}


	public byte[] getPreview() {
		return preview;
	}
}
