/*
 * Builds and parses the Base64 Context value of a file-transfer invite. The binary layout is
 * little-endian: header length at offset 0, version at 4, a 64-bit file size at 8 and type at 16.
 * A 520-byte UTF-16LE file name follows from offset 20 to 539, then optional preview bytes.
 * getContext(String) reads this layout and toString writes it.
 */
package messenger.core.p2p.apps.filetransfer;

import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import messenger.core.util.ByteBufferUtils;
import messenger.core.util.StringUtils;

public class FileTransferContext {

	private long headerLenght;
	private long version;
	private long fileSize;
	private long type;
	private String fileName;
	private byte[] filePreview;

	public static FileTransferContext getContext(String encodedContext) {
		byte[] decodedContext = Base64.decode(encodedContext, Base64.NO_WRAP);
		ByteBuffer buffer = ByteBuffer.wrap(decodedContext).order(ByteOrder.LITTLE_ENDIAN);
		FileTransferContext context = new FileTransferContext();

		context.headerLenght = ByteBufferUtils.getUint32LE(buffer, 0);
		context.version = ByteBufferUtils.getUint32LE(buffer, 4);
		context.fileSize = ByteBufferUtils.getUint64LE(buffer, 8);
		context.type = ByteBufferUtils.getUint32LE(buffer, 16);

		((Buffer) buffer).position(20);

		// 520 bytes hold up to 260 UTF-16 code units; NUL padding is removed after decoding and
		// surrounding whitespace trimmed.
		byte[] fileNameBytes = new byte[520];
		buffer.get(fileNameBytes);

		try {
			context.fileName = new String(fileNameBytes, "UTF-16LE").replace("\0", "").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Preview bytes start at the declared header length, not at a fixed 540. For example, 600
		// decoded bytes with a header length of 540 give a 60-byte preview; with no extra bytes,
		// filePreview stays null.
		if (decodedContext.length > context.headerLenght) {
			ByteBuffer preview = ByteBuffer.allocate((int) (decodedContext.length - context.headerLenght));
			preview.put(decodedContext, (int) context.headerLenght, (int) (decodedContext.length - context.headerLenght));
			context.filePreview = preview.array();
		}

		return context;
	}

	public String toReadableString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HeaderLenght: ");
		builder.append(headerLenght);
		builder.append(" Version: ");
		builder.append(version);
		builder.append(" FileSize: ");
		builder.append(fileSize);
		builder.append(" Type: ");
		builder.append(type);
		builder.append(" FileName: '");
		builder.append(fileName + "'");
		builder.append(" FilePreview: ");
		builder.append(filePreview == null ? 0 : filePreview.length);

		return builder.toString();
	}

	public static FileTransferContext getContext(File file, byte[] preview) {
		FileTransferContext context = new FileTransferContext();

		context.fileSize = file.length();
		if (preview == null) {
			// Type is 1 without a preview and 2 with one; version and header length stay 0 here.
			context.type = 1;
		} else {
			context.type = 2;
		}

		context.fileName = file.getName();
		context.filePreview = preview;

		return context;
	}

	@Override
	public String toString() {
		int length = filePreview != null ? filePreview.length : 0;
		// 540 covers the 20 bytes of fixed fields plus the 520-byte name area.
		length +=  540;

		ByteBuffer buffer = ByteBuffer.allocate(length);
		
		// The header length is always written as 540, whatever headerLenght holds.
		ByteBufferUtils.putUint32LE(buffer, 0, 540L);
		ByteBufferUtils.putUint32LE(buffer, 4, version);
		ByteBufferUtils.putUint64LE(buffer, 8, fileSize);
		ByteBufferUtils.putUint32LE(buffer, 16, type);
		
		((Buffer) buffer).position(20);
		
		try {
			// The zero-filled 520-byte array pads the encoded name, so shorter names end in NULs
			// that getContext strips again.
			byte[] name = new byte[520];
			ByteBuffer nameBuffer = ByteBuffer.wrap(name);
			nameBuffer.put(fileName.getBytes("UTF-16LE"));
			nameBuffer.put((byte) 0);
			
			buffer.put(nameBuffer.array());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Preview bytes follow directly after offset 540, matching the header length written
		// above.
		if (filePreview != null && filePreview.length > 0) {
			buffer.put(filePreview);
		}
		
		byte[] encondedContext = Base64.encode(buffer.array(), Base64.NO_WRAP);
		return StringUtils.getString(encondedContext);
	}
	
	public long getHeaderLenght() {
		return headerLenght;
	}

	public void setHeaderLenght(long headerLenght) {
		this.headerLenght = headerLenght;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getFilePreview() {
		return filePreview;
	}

	public void setFilePreview(byte[] filePreview) {
		this.filePreview = filePreview;
	}
}
