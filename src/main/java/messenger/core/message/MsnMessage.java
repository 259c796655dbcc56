/*
 * Parses and writes one command line plus an optional payload. readFromBuffer splits the line into
 * tokens and strips the payload length from the end and the trId from the front when the subclass
 * supports them. It copies the payload only once all of it has arrived. toByteBuffer rebuilds the
 * line from toString() and appends the current payload length. Subclasses choose which parts exist
 * by overriding the two isSupport methods.
 */
package messenger.core.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import messenger.core.util.ByteBufferUtils;
import messenger.core.util.CoreConstants;
import messenger.core.util.NumberUtils;
import messenger.core.util.StringUtils;

/**
 * Root of every notification-server command. On the wire a command is one line
 * <code>CMD[ trId][ param]*[ payloadLength]\r\n</code> followed by payloadLength bytes. The trId is
 * there when isSupportTransactionId(), the length and payload when isSupportChunkData(). Params
 * hold neither the trId nor the length.
 */
public abstract class MsnMessage {

	private String command;
	private long transactionId;
	private final List<String> params = new ArrayList<String>();
	private byte[] chunkData;

	protected void setCommand(String command) {
		this.command = command;
	}

	protected void addParam(String param) {
		params.add(param);
	}

	/**
	 * Missing params before index are filled with "".
	 */
	protected void setParam(int index, String value) {
		// For example, setParam(2, "x") on an empty list gives ["", "", "x"].
		while (params.size() <= index) {
			params.add("");
		}
		params.set(index, value);
	}

	/**
	 * @return the param at index (0 is the first token after the command and trId), null when absent
	 */
	public String getParam(int index) {
		return index < params.size() ? params.get(index) : null;
	}

	public int getParamCount() {
		return params.size();
	}

	public boolean isSupportTransactionId() {
		// Commands without a trId override this; both readFromBuffer and toString consult it.
		return true;
	}

	protected boolean isSupportChunkData() {
		return false;
	}

	/**
	 * @return the payload to send; called on every toByteBuffer
	 */
	protected byte[] generateChunkData() throws Exception {
		return chunkData;
	}

	/**
	 * @return the payload read with the message, null when there was none
	 */
	public byte[] getChunkData() {
		return chunkData;
	}

	/**
	 * @return the transaction id, 0 when the message has none
	 */
	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Reads one message from the buffer's position. While the line or the payload is incomplete it
	 * returns false and leaves the position where it was; otherwise the position moves past the
	 * message.
	 */
	public boolean readFromBuffer(ByteBuffer buffer) {
		int start = buffer.position();
		// lineEnd is an absolute index into the buffer, as the length lineEnd - start shows; a
		// negative value means the line end has not arrived yet.
		int lineEnd = ByteBufferUtils.indexOf(buffer, CoreConstants.SPLIT);
		if (lineEnd < 0) {
			return false;
		}
		byte[] line = new byte[lineEnd - start];
		// Absolute gets leave the position untouched, so an incomplete message can be read again
		// once more bytes arrive.
		for (int i = 0; i < line.length; i++) {
			line[i] = buffer.get(start + i);
		}
		String[] tokens = StringUtils.getString(line).split(" ");

		// Params first take every token after the command, so that an override of
		// isSupportChunkData can look at how many there are.
		params.clear();
		for (int i = 1; i < tokens.length; i++) {
			params.add(tokens[i]);
		}
		boolean chunk = isSupportChunkData();
		int length = 0;
		// For example, when chunk data is supported, "SDG 4 12" gives params ["4"] and length 12,
		// and then trId 4 with no params left.
		if (chunk && !params.isEmpty() && NumberUtils.isDigits(params.get(params.size() - 1))) {
			length = Integer.parseInt(params.remove(params.size() - 1));
		}
		// "NOT 120" has a length but no trId: the trId is only taken when a token is left for it.
		if (isSupportTransactionId() && !params.isEmpty() && NumberUtils.isDigits(params.get(0))) {
			transactionId = Long.parseLong(params.remove(0));
		}

		int payloadStart = lineEnd + CoreConstants.LINE_SEPARATOR.length();
		// When the payload is incomplete, this returns before command or chunkData change; params
		// and the trId are rebuilt on the next call.
		if (buffer.limit() - payloadStart < length) {
			return false;
		}
		command = tokens[0];
		if (chunk) {
			// length stays 0 when the last token is not a number, which gives an empty payload.
			chunkData = new byte[length];
			for (int i = 0; i < length; i++) {
				chunkData[i] = buffer.get(payloadStart + i);
			}
		}
		((Buffer) buffer).position(payloadStart + length);
		return true;
	}

	/**
	 * Serialises the message; each buffer is at position 0 with limit at its length.
	 */
	public ByteBuffer[] toByteBuffer() throws Exception {
		StringBuilder line = new StringBuilder(toString());
		byte[] chunk = null;
		if (isSupportChunkData()) {
			chunk = generateChunkData();
			// A null payload is sent as length 0: "UUX 7" becomes "UUX 7 0\r\n", followed by an
			// empty second buffer.
			if (chunk == null) {
				chunk = new byte[0];
			}
			line.append(' ').append(chunk.length);
		}
		line.append(CoreConstants.LINE_SEPARATOR);
		ByteBuffer head = ByteBuffer.wrap(StringUtils.getBytes(line.toString()));
		if (chunk == null) {
			return new ByteBuffer[] { head };
		}
		return new ByteBuffer[] { head, ByteBuffer.wrap(chunk) };
	}

	/**
	 * @return the command line without the payload length, e.g. "USR 3 SSO I alice@example.com"
	 */
	@Override
	public String toString() {
		StringBuilder line = new StringBuilder().append(command);
		if (isSupportTransactionId()) {
			// When supported, the trId is always written, as 0 if none was set.
			line.append(' ').append(transactionId);
		}
		for (String param : params) {
			line.append(' ').append(param);
		}
		return line.toString();
	}
}
