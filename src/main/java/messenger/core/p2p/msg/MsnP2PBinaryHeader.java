/*
 * Common contract for P2P binary headers: raw bytes, size and parsing.
 */
package messenger.core.p2p.msg;

public interface MsnP2PBinaryHeader {

	byte[] getHeader();

	int getHeaderSize();

	int parseHeader(byte[] data, int start);

}
