/*
 * Builds an acknowledgement addressed back to the sender and endpoint of a received P2P message,
 * with an empty payload.
 */
package messenger.core.p2p.msg;

import messenger.core.impl.MsnMessenger;

public class MsnP2PAck extends MsnP2PMessage {

	private long ackNumber;

	public MsnP2PAck(MsnMessenger messenger, MsnP2PMessage message) {
		super(messenger.getOwner(), messenger.getMachineGUID(), message.getSender(), message.getSenderEP());
		// The acknowledged position is the received sequence number plus its payload length, e.g.
		// 1000 and 1222 give 2222.
		ackNumber = message.getBinaryHeader().getSequenceNumber() + message.getBinaryHeader().getPayloadDataLength();
	}

	public long getAckSequencenNumber() {
		return ackNumber;
	}

	@Override
	public byte[] getPayloadContent() {
		return new byte[0];
	}
}
