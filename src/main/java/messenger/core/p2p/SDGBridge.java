/*
 * Batches outgoing P2P messages per destination endpoint before sending them over the messenger
 * connection. sendOnePacket drops each message into its endpoint's pool, and a pool is flushed
 * when it reaches nine messages or when 250 ms pass without a new one. A flush sends a lone
 * message as is and several as one MsnP2PMerged, and sendMessage stamps and advances the local
 * sequence number for each send.
 */
package messenger.core.p2p;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.msg.MsnP2PMerged;
import messenger.core.p2p.msg.MsnP2PMessage;
import messenger.core.util.GUID;

/**
 * 
 *         P2P Bridge for server-to-client message exchange
 * 
 */
public class SDGBridge extends P2PBridge {
	private class MessagePool {
		private final GUID remoteGUID;
		private final List<MsnP2PMessage> messagePool;
		private Timer timer;

		private class Timeout extends TimerTask {
			@Override
			public void run() {
				// Drops the pool from the map before flushing, so messages arriving afterwards
				// start a fresh pool.
				removePool(remoteGUID);
				pushPool();
			}
		}

		public MessagePool(GUID remoteGuid) {
			remoteGUID = remoteGuid;
			messagePool = new ArrayList<MsnP2PMessage>();
		}

		/*
		 * Cancel the corresponding timeout
		 */
		public void cancelTimeout() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		public void scheduleTimeout() {
			timer = new Timer();
			timer.schedule(new Timeout(), P2P_POOL_WAIT);
		}

		public synchronized void addMessage(MsnP2PMessage message) {
			cancelTimeout();
			messagePool.add(message);
			// The ninth message flushes at once; the pool is then empty, so no timer is scheduled.
			if (messagePool.size() == P2P_MESSAGE_POOL_SIZE) {
				pushPool();
			}

			if (!messagePool.isEmpty()) {
				// Reset timeout
				scheduleTimeout();
			}
		}

		private synchronized void pushPool() {
			cancelTimeout();
			if (messagePool.size() > 0) {
				if (messagePool.size() == 1)
					sendMessage(messagePool.get(0));
				else
					sendMessage(new MsnP2PMerged(messagePool.get(0),
							SDGBridge.this, messagePool));
				messagePool.clear();
			}
		}
	}

	private static final int P2P_MESSAGE_POOL_SIZE = 9;
	private static final long P2P_POOL_WAIT = 250;
	private static final String TAG = SDGBridge.class.getSimpleName();

	private final Map<GUID, MessagePool> poolMap = new HashMap<GUID, MessagePool>();

	private MessagePool getOrCreatePool(GUID guid) {
		synchronized (poolMap) {
			MessagePool result = poolMap.get(guid);
			if (result == null) {
				result = new MessagePool(guid);
				poolMap.put(guid, result);
			}
			return result;
		}
	}

	private boolean removePool(GUID guid) {
		synchronized (poolMap) {
			return poolMap.remove(guid) != null;
		}
	}

	public SDGBridge(MsnMessenger messenger) {
		super(messenger);
	}


	private void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Message will be sent without packages pool
	 */
	private synchronized void sendMessage(MsnP2PMessage message) {
		// The sequence number is set before sending and advanced by the payload length after, so
		// the next message continues where this one ends.
		message.getBinaryHeader().setSequenceNumber(getLocalSequenceNumber());
		messenger.send(message, true);
		updateLocalSequenceNumber(message.getBinaryHeader()
				.getPayloadDataLength());

		// A merged message carries several inner messages, and each goes through checkAddRack on
		// its own.
		if (message instanceof MsnP2PMerged) {
			MsnP2PMerged merged = (MsnP2PMerged) message;
			for (MsnP2PMessage msg : merged.getMessages()) {
				checkAddRack(msg);
			}
		} else {
			checkAddRack(message);
		}
		// Short pause between consecutive messages
		sleep(100);
	}

	@Override
	protected boolean sendOnePacket(MsnP2PMessage message) {
		getOrCreatePool(message.getDestinationEP()).addMessage(message);
		// Returns false because the message is only queued here; it goes out later when its pool
		// flushes.
		return false;
	}

	@Override
	public boolean isOpen() {
		return (messenger != null && messenger.isConnected());
	}
}
