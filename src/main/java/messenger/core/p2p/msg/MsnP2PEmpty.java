/*
 * Wraps a received header that has no payload: the addresses come from the SDG, and the packet
 * body is always an empty array.
 */
package messenger.core.p2p.msg;

import messenger.core.message.incoming.IncomingSDG;

/**
 * A received packet without payload, such as a bare ACK or SYN.
 */
public class MsnP2PEmpty extends MsnP2PMessage
{
	public MsnP2PEmpty(IncomingSDG incoming, MsnP2PBinaryHeaderv2 binaryHeader)
	{
		super(incoming.getSender(), incoming.getSenderEP(), incoming.getDestination(), incoming.getDestinationEP());

		this.binaryHeader = binaryHeader;
	}

	@Override
	public byte[] getPayloadContent()
	{
		return new byte[0];
	}
}
