/*
 * Reassembles one SLP message from P2P fragments. The first fragment starts it, isSuitableFor
 * tells whether a packet continues it, and addData appends the bytes and keeps the newest header.
 * isComplete reports the end once that header shows no remaining data.
 */
package messenger.core.p2p.msg;

import java.io.ByteArrayOutputStream;

import messenger.core.util.GUID;

/**
 * An SLP message arriving in several packets of one sender endpoint. Every fragment but the last
 * carries a remaining-data TLV; the next fragment's sequence number is the previous one's plus
 * its payload length.
 */
public class MsnPartialSlp
{
	private final GUID senderEP;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private MsnP2PBinaryHeaderv2 binaryHeader;

	public MsnPartialSlp(GUID senderEP, MsnP2PBinaryHeaderv2 firstHeader, byte[] firstData)
	{
		this.senderEP = senderEP;
		addData(firstHeader, firstData);
	}

	public boolean isSuitableFor(GUID senderEP, long sequenceNumber)
	{
		// The expected sequence number wraps at 32 bits: sequence 4294967290 with 10 payload bytes
		// expects 4.
		long next = (binaryHeader.getSequenceNumber() + binaryHeader.getPayloadDataLength()) & 0xFFFFFFFFL;
		// A null endpoint matches only a null endpoint.
		return (this.senderEP == null ? senderEP == null : this.senderEP.equals(senderEP)) && next == sequenceNumber;
	}

	public void addData(MsnP2PBinaryHeaderv2 header, byte[] bytes)
	{
		binaryHeader = header;
		data.write(bytes, 0, bytes.length);
	}

	public boolean isComplete()
	{
		return binaryHeader.getRemainingData() == 0;
	}

	/**
	 * The last fragment's header, so that sequence and ACK handling follow the stream.
	 */
	public MsnP2PBinaryHeaderv2 getBinaryHeader()
	{
		return binaryHeader;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}
}
