/*
 * Packs several P2P packets into one SDG payload. getPacket concatenates the inner packets,
 * records where each one starts in Bridging-Offsets, and numbers them from this header's sequence
 * number. The inner list is a copy taken at construction, and getPayloadContent builds the same
 * bytes.
 */
package messenger.core.p2p.msg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import messenger.core.p2p.SDGBridge;

/**
 * Several P2P packets in one SDG, located by Bridging-Offsets. The bridge sets this header's
 * sequence number before sending and then advances by its payload length, so the inner packets
 * take consecutive sequence numbers from it and this header reports the sum of their lengths.
 */
public class MsnP2PMerged extends MsnP2PMessage
{
	private final List<MsnP2PMessage> messages;

	public MsnP2PMerged(MsnP2PMessage first, SDGBridge bridge, List<MsnP2PMessage> messages)
	{
		super(first.getSender(), first.getSenderEP(), first.getDestination(), first.getDestinationEP());

		// the pool is cleared right after sending
		this.messages = new ArrayList<MsnP2PMessage>(messages);
	}

	public List<MsnP2PMessage> getMessages()
	{
		return messages;
	}

	@Override
	byte[] getPacket()
	{
		ByteArrayOutputStream packets = new ByteArrayOutputStream();
		StringBuilder offsets = new StringBuilder();
		// The first packet gets this header's sequence number, and each later one is offset by the
		// payload lengths before it. For example, lengths 100 and 60 give base, base + 100 and
		// base + 160.
		long sequenceNumber = binaryHeader.getSequenceNumber();
		int length = 0;
		for (MsnP2PMessage message : messages)
		{
			if (offsets.length() > 0)
				offsets.append(',');
			// The offset is the output size before this packet is written, so the first offset is
			// always 0.
			offsets.append(packets.size());
			message.getBinaryHeader().setSequenceNumber(sequenceNumber + length);
			byte[] packet = message.getPacket();
			packets.write(packet, 0, packet.length);
			length += message.getBinaryHeader().getPayloadDataLength();
		}
		contentHeader.setProperty("Bridging-Offsets", offsets.toString());
		binaryHeader.setPayloadDataLength(length);
		return packets.toByteArray();
	}

	@Override
	public byte[] getPayloadContent()
	{
		return getPacket();
	}
}
