/*
 * Base of one peer-to-peer transport stream that tracks sequence numbers, sync state and pending
 * acknowledgements, while subclasses supply isOpen and sendOnePacket. On the send path, send
 * splits oversized invites, syncs the first packet of an unsynced bridge, adds a RACK when an
 * ACKHandler is given, and parks that handler until checkAddRack files it in ackHandlers. On the
 * receive path, handleIncomingMessage records the remote stream position, answers ACK requests and
 * fires the handler whose key an incoming ACK carries.
 */
package messenger.core.p2p;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.msg.MsnP2PAck;
import messenger.core.p2p.msg.MsnP2PBinaryHeaderv2;
import messenger.core.p2p.msg.MsnP2PInvite;
import messenger.core.p2p.msg.MsnP2PMessage;
import messenger.core.util.NumberUtils;

public abstract class P2PBridge
{
	private static final String TAG = P2PBridge.class.getSimpleName();

	/**
	 * Starts at -1 so the first getNextPackageNumber call yields 0.
	 */
	protected int packageNo;
	protected final MsnMessenger messenger;
	/**
	 * Outstanding RACKs keyed by sequence number plus payload length. A value is null when the
	 * packet asked for an ACK without a handler, and such an entry still counts for isPending and
	 * isRequestForAck.
	 */
	protected Map<Long, ACKHandler> ackHandlers;
	/**
	 * Handlers given to send, kept until checkAddRack knows their packet's ACK key.
	 */
	private final Map<MsnP2PMessage, ACKHandler> unsentAckHandlers;

	/**
	 * 0 means unsynced, since isSynced tests only for non-zero.
	 */
	private long syncId;

	/**
	 * Starts random and grows by each payload length through updateLocalSequenceNumber.
	 */
	private long localSequenceNumber;
	private long remoteSequenceNumber;

	public P2PBridge(MsnMessenger messenger)
	{
		this.packageNo = -1;
		this.messenger = messenger;
		this.ackHandlers = Collections.synchronizedMap(new HashMap<Long, ACKHandler>());
		this.unsentAckHandlers = Collections.synchronizedMap(new HashMap<MsnP2PMessage, ACKHandler>());
		this.syncId = 0;

		this.localSequenceNumber = NumberUtils.getIntRandom();
		this.remoteSequenceNumber = 0;
	}

	public int getNextPackageNumber()
	{
		this.packageNo++;
		return this.packageNo;
	}

	public int getPackageNumber()
	{
		return this.packageNo;
	}

	public void setSyncId(long syncId)
	{
		this.syncId = syncId;
	}

	public boolean isSynced()
	{
		return this.syncId != 0;
	}

	public boolean isPending()
	{
		return this.ackHandlers.size() > 0;
	}

	public void clearACKHandlers()
	{
		this.ackHandlers.clear();
	}

	/**
	 * The next expected remote number is recorded first, so lookups by sequence number see this
	 * packet before ACKs are answered or handlers fired.
	 */
	public void handleIncomingMessage(MsnP2PMessage p2pMessage, P2PSession session)
	{
		this.updateRemoteSequenceNumber(p2pMessage);
		this.handleRack(p2pMessage, session);
		this.handleAck(p2pMessage);
	}

	public boolean handleRack(MsnP2PMessage p2pMessage, P2PSession session)
	{
		boolean requireAck = false;
		MsnP2PBinaryHeaderv2 header = p2pMessage.getBinaryHeader();
		if (header.isRequestForACK())
		{
			requireAck = true;

			// send ACK
			MsnP2PAck ack = new MsnP2PAck(this.messenger, p2pMessage);

			MsnP2PBinaryHeaderv2 ackHeader = ack.getBinaryHeader();
			// if message waits for a sync
			if (header.constainsSyn() && !this.isSynced())
			{
				// A SYN that arrives while this bridge is unsynced gets SYN and RACK flags and
				// this client's peer info added to the ACK.
				ackHeader.setOperationCode(ackHeader.getOperationCode() | MsnP2PBinaryHeaderv2.OPERATION_CODE_SYN | MsnP2PBinaryHeaderv2.OPERATION_CODE_RACK);
				ackHeader.addCLientPeerInfoTLV();
			}

			// A bare packet (no ACK data, no SYN, empty payload) is answered with the RACK code
			// alone, which replaces any flags set above.
			if (!header.containsACKData() && !header.constainsSyn() && header.getPayloadDataLength() == 0)
			{
				ackHeader.setOperationCode(MsnP2PBinaryHeaderv2.OPERATION_CODE_RACK);
			}
			ackHeader.addACKSequenceNumberTLV(MsnP2PBinaryHeaderv2.HEADER, ack.getAckSequencenNumber());

			// A packet matched only to a bridge, with no session, is answered by the bridge
			// itself.
			if (session != null)
			{
				session.send(ack);
			} else
			{
				this.send(ack);
			}
		}
		return requireAck;
	}

	/**
	 * The entry is removed whether or not it held a handler. Example: a packet sent with sequence
	 * 5000 and 100 payload bytes was filed under 5100, so an ACK carrying 5100 fires its handler
	 * once.
	 */
	private boolean handleAck(MsnP2PMessage p2pMessage)
	{
		boolean isAck = false;
		MsnP2PBinaryHeaderv2 header = p2pMessage.getBinaryHeader();
		if (header.containsACKData())
		{
			isAck = true;

			// Do we have some data?
			ACKHandler handler = this.ackHandlers.get(header.getACKSequenceNumber());
			if (handler != null)
			{
				handler.onAckReceived();
			}
			this.ackHandlers.remove(header.getACKSequenceNumber());
		}
		return isAck;
	}

	/**
	 * Only while unsynced, operation code 3 and the peer info TLV go on the message and a random
	 * syncId is stored.
	 */
	public void handleOutgoingMessage(MsnP2PMessage message)
	{
		// If this p2p bridge session is not synced, sync it!
		if (!this.isSynced())
		{
			MsnP2PBinaryHeaderv2 header = message.getBinaryHeader();
			header.setOperationCode(3);
			header.addCLientPeerInfoTLV();
			this.setSyncId(NumberUtils.getIntRandom());
		}
	}

	public boolean send(MsnP2PMessage message, ACKHandler handler)
	{
		if (message == null || !this.isOpen()) return false;

		// Each piece recurses with the same handler, and true is returned whatever the pieces' own
		// results are.
		if (message instanceof MsnP2PInvite && message.mustBeSplit())
		{
			// packet is too large split it
			List<MsnP2PMessage> messages = message.splitMessage();
			for (MsnP2PMessage msg : messages)
			{
				this.send(msg, handler);
			}
			return true;
		}

		this.handleOutgoingMessage(message);

		if (handler != null)
		{
			// add a rack
			MsnP2PBinaryHeaderv2 header = message.getBinaryHeader();
			header.setOperationCode(header.getOperationCode() | MsnP2PBinaryHeaderv2.OPERATION_CODE_RACK);
			// The handler is keyed by the message object because the RACK key needs the sequence
			// number, which checkAddRack reads from the header later.
			this.unsentAckHandlers.put(message, handler);
		}

		return this.sendOnePacket(message);
	}

	public abstract boolean isOpen();

	protected abstract boolean sendOnePacket(MsnP2PMessage message);

	/**
	 * This must run after the header's sequence number is set. A packet requesting an ACK with no
	 * parked handler is still filed, with a null handler.
	 */
	protected void checkAddRack(MsnP2PMessage message)
	{
		MsnP2PBinaryHeaderv2 header = message.getBinaryHeader();
		if (header.isRequestForACK())
		{
			// add the packet to the rackTable as 'request to respond to'
			// to have a chance of identifying other p2p session specific
			// ACKs
			this.ackHandlers.put(header.getSequenceNumber() + header.getPayloadDataLength(), this.unsentAckHandlers.remove(message));
		}
	}

	public boolean isRequestForAck(long value)
	{
		return this.ackHandlers.containsKey(value);
	}

	public boolean send(MsnP2PMessage message)
	{
		return this.send(message, null);
	}

	/*
	 * SEQUENCE NUMBER extracting code
	 */
	public long getLocalSequenceNumber()
	{
		return this.localSequenceNumber;
	}

	public long getRemoteSequenceNumber()
	{
		return this.remoteSequenceNumber;
	}

	protected void updateLocalSequenceNumber(long payloadDataLenght)
	{
		this.localSequenceNumber += payloadDataLenght;
	}

	protected void updateRemoteSequenceNumber(MsnP2PMessage message)
	{
		// Stores the next expected number: sequence 1000 with 200 payload bytes gives 1200, which
		// P2PHandler matches against a following packet's sequence number.
		this.remoteSequenceNumber = message.getBinaryHeader().getSequenceNumber() + message.getBinaryHeader().getPayloadDataLength();
	}
}
