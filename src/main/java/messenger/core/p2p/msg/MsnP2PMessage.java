/*
 * Base of every P2P packet carried in an SDG. Subclasses supply the payload, and getPacket puts
 * the P2Pv2 binary header in front of it. generateChunkData stores that packet as the binary data
 * before the multi-MIME superclass writes it out. Constructors for received packets replace the
 * header with the one parsed from the incoming SDG.
 */
package messenger.core.p2p.msg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import messenger.core.addressbook.MsnUser;
import messenger.core.message.outgoing.OutgoingP2PMultiMime;
import messenger.core.util.GUID;

/**
 * One P2P packet in an SDG: the P2Pv2 binary header followed by the payload.
 */
public abstract class MsnP2PMessage extends OutgoingP2PMultiMime {

	/**
	 * A fresh header for each message; subclasses wrapping a received packet overwrite it with the
	 * parsed one.
	 */
	protected MsnP2PBinaryHeaderv2 binaryHeader = new MsnP2PBinaryHeaderv2();

	public MsnP2PMessage(MsnUser sender, GUID senderEP, MsnUser destination, GUID destinationEP) {
		super(sender, senderEP, destination, destinationEP);
		setCommand("SDG");
		contentHeader.setProperty("Content-Type", "application/x-msnmsgrp2p");
		contentHeader.setProperty("Content-Transfer-Encoding", "binary");
		contentHeader.setProperty("Message-Type", "Data");
		// A single packet starts at offset 0; MsnP2PMerged overwrites this with one offset for
		// each inner packet.
		contentHeader.setProperty("Bridging-Offsets", "0");
	}

	public MsnP2PBinaryHeaderv2 getBinaryHeader() {
		return binaryHeader;
	}

	public abstract byte[] getPayloadContent();

	public boolean containsBinarydata() {
		return false;
	}

	public boolean containsSlpMessage() {
		return false;
	}

	public MsnSlpMessage getSlpMessage() {
		return null;
	}

	public long getSessionId() {
		return binaryHeader.getSessionID();
	}

	public boolean mustBeSplit() {
		return false;
	}

	/**
	 * By default the packet goes out whole, as a one-element list holding itself.
	 */
	public List<MsnP2PMessage> splitMessage() {
		List<MsnP2PMessage> messages = new ArrayList<MsnP2PMessage>();
		messages.add(this);
		return messages;
	}

	/**
	 * Binary header plus payload. getHeader() adds the data header length to the payload length,
	 * so the length is reset first; afterwards getPayloadDataLength() is the value on the wire.
	 */
	byte[] getPacket() {
		byte[] payload = getPayloadContent();
		binaryHeader.setPayloadDataLength(payload.length);
		byte[] header = binaryHeader.getHeader();
		byte[] packet = new byte[header.length + payload.length];
		System.arraycopy(header, 0, packet, 0, header.length);
		System.arraycopy(payload, 0, packet, header.length, payload.length);
		return packet;
	}

	@Override
	protected byte[] generateChunkData() {
		binaryData = ByteBuffer.wrap(getPacket());
		return super.generateChunkData();
	}
}
