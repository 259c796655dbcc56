/*
 * Holds a fixed 48-byte little-endian P2P version 1 header in a ByteBuffer and reads and writes
 * its fields at absolute offsets. The session id is at 0, identifier at 4, offset at 8, total
 * length at 16, current length at 24, flag at 28, field7 at 32, field8 at 36 and field9 at 40.
 * Absolute access ignores the buffer's position, so the getters and setters work before or after
 * parseHeader.
 */
package messenger.core.p2p.msg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MsnP2PBinaryHeaderv1 implements MsnP2PBinaryHeader {

	public static final int BINARY_HEADER_P2Pv1_LEN = 48;

	public static final int FLAG_NONE = 0x00000000;
	public static final int FLAG_BYE = 0x00000080;
	public static final int FLAG_BYE_ACK = 0x00000040;
	public static final int FLAG_DATA = 0x00000020;
	public static final int FLAG_ACK = 0x00000002;

	public static final int FLAG_OLD_NONE = 0x01000000;
	/**
	 * FLAG_OLD_DATA is FLAG_OLD_NONE with bits 0x30 also set.
	 */
	public static final int FLAG_OLD_DATA = 0x01000030;

	private ByteBuffer binaryHeader;

	public MsnP2PBinaryHeaderv1() {
		binaryHeader = ByteBuffer.allocate(BINARY_HEADER_P2Pv1_LEN).order(ByteOrder.LITTLE_ENDIAN);
	}

	public int getSessionId() {
		return binaryHeader.getInt(0);
	}

	public void setSessionId(int sessionId) {
		binaryHeader.putInt(0, sessionId);
	}

	public int getIdentifier() {
		return binaryHeader.getInt(4);
	}

	public void setIdentifier(int identifier) {
		binaryHeader.putInt(4, identifier);
	}

	public long getOffset() {
		return binaryHeader.getLong(8);
	}

	public void setOffset(long offset) {
		binaryHeader.putLong(8, offset);
	}

	public long getTotalLength() {
		return binaryHeader.getLong(16);
	}

	public void setTotalLength(long totalLength) {
		binaryHeader.putLong(16, totalLength);
	}

	public int getCurrentLength() {
		return binaryHeader.getInt(24);
	}

	public void setCurrentLength(int currentLength) {
		binaryHeader.putInt(24, currentLength);
	}

	public int getFlag() {
		return binaryHeader.getInt(28);
	}

	public void setFlag(int flag) {
		binaryHeader.putInt(28, flag);
	}

	public int getField7() {
		return binaryHeader.getInt(32);
	}

	public void setField7(int field7) {
		binaryHeader.putInt(32, field7);
	}

	public int getField8() {
		return binaryHeader.getInt(36);
	}

	public void setField8(int field8) {
		binaryHeader.putInt(36, field8);
	}

	public long getField9() {
		return binaryHeader.getLong(40);
	}

	public void setField9(long field9) {
		binaryHeader.putLong(40, field9);
	}

	@Override
	public int parseHeader(byte[] data, int start) {
		// Copies exactly 48 bytes starting at start, so fewer available bytes make ByteBuffer
		// throw IndexOutOfBoundsException; flip then sets the position back to 0 for a later
		// parse.
		binaryHeader.put(data, start, BINARY_HEADER_P2Pv1_LEN);
		((Buffer) binaryHeader).flip();
		// Returns the number of bytes consumed so the caller can advance to the payload.
		return BINARY_HEADER_P2Pv1_LEN;
	}

	public String getDebugString() {
		return "BINARY HEADER P2PV1";
	}

	@Override
	public byte[] getHeader() {
		// Returns the backing array itself, so later setter calls show up in it.
		return binaryHeader.array();
	}

	@Override
	public int getHeaderSize() {
		return binaryHeader.capacity();
	}
}
