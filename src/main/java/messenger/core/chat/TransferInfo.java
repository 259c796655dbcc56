/*
 * Holds one file transfer's status, call id, file path, size and optional preview, and converts it
 * to and from a single space-separated line that MessagesDbAdapter stores as a file item's data.
 * toString writes status, Base64 call id, Base64 absolute path, size, then the Base64 preview or
 * nothing, and the String constructor reads the fields back in that order. NO_WRAP keeps the
 * Base64 fields free of line breaks, which would otherwise end a Scanner token.
 */
package messenger.core.chat;

import android.util.Base64;

import java.io.File;
import java.util.Scanner;

import messenger.core.p2p.apps.filetransfer.FileTransferContext;

public class TransferInfo {

	/**
	 * MessagesDbAdapter.getChatItem treats INVITE_RECEIVED, TRANSFER and INVITE_SENT as
	 * unfinished; the END_ states are final.
	 */
	public final static int INVITE_RECEIVED = 0;
	public final static int TRANSFER = 1;
	public final static int END_OK = 2;
	public final static int END_CANCELLED = 3;
	public final static int END_FAILED = 4;
	public final static int INVITE_SENT = 5;
	
	private int status;
	private final String callId;
	private final File file; 
	private final long fileSize;
	private final byte[] preview;
	
	public TransferInfo(String callId, File file, FileTransferContext fileTransfer, boolean received) {
		status = received ? INVITE_RECEIVED : INVITE_SENT;
		this.callId = callId;
		this.file = file;
		this.fileSize = fileTransfer.getFileSize();
		this.preview = fileTransfer.getFilePreview();
	}

	public File getFile() {
		return file;
	}

	/**
	 * Without a preview, toString ends in a trailing space, Scanner finds no further token and
	 * preview stays null.
	 */
	public TransferInfo(String textInfo) {
		Scanner sc = new Scanner(textInfo);
		this.status = sc.nextInt();
		this.callId = new String(Base64.decode(sc.next(),Base64.NO_WRAP));
		this.file = new File(new String(Base64.decode(sc.next(),Base64.NO_WRAP)));
		this.fileSize = sc.nextLong();
		this.preview = sc.hasNext() ? Base64.decode(sc.next(),Base64.NO_WRAP) : null;
		sc.close();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(status).append(' ');
		builder.append(Base64.encodeToString(callId.getBytes(),Base64.NO_WRAP)).append(' ');
		builder.append(Base64.encodeToString(file.getAbsolutePath().getBytes(),Base64.NO_WRAP)).append(' ');
		builder.append(fileSize).append(' ');
		builder.append(preview != null ? Base64.encodeToString(preview,Base64.NO_WRAP) : "");
		return builder.toString();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCallId() {
		return callId;
	}

	public String getFileName() {
		return file.getName();
	}

	public long getFileSize() {
		return fileSize;
	}

	public byte[] getPreview() {
		return preview;
	}
}
