/*
 * Transfers one MsnObject's bytes over a P2P session, in either direction. The constructor that
 * takes an object and a listener is the requesting side: it leaves sending false, and processData
 * gathers incoming chunks into a buffer sized from the object, checks the SHA1D and hands the
 * bytes to the listener. The constructor that takes a session is the serving side. There,
 * validateInvitation decodes the object from the invitation context and accepts only if the cache
 * holds it. Then start sends a data preparation message followed by the cached bytes in chunks.
 */
package messenger.core.p2p.apps.object;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.P2PBridge;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.P2PVersion;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.p2p.apps.P2PApplicationInformation;
import messenger.core.p2p.msg.MsnP2PBinaryData;
import messenger.core.p2p.msg.MsnP2PInvite;
import messenger.core.p2p.msg.MsnSlpRequest;
import messenger.core.util.GUID;

public class ObjectTransfer extends P2PApplication {

	public static final String EUF_GUID = "A4268EEC-FEC5-49E5-95C3-F126696BDBF6";

	// Max payload bytes per data package
	public static final int DATA_TRANSFER = 1222;

	private ByteBuffer buffer;
	private final ObjectTransferListener listener;
	private MsnObject msnObject;

	private boolean sending;
	private int appId;

	/**
	 * Pairs EUF_GUID with the app ids 12, 1 and 20 in the information returned for this class.
	 */
	public static P2PApplicationInformation getApplication() {
		List<Integer> appIds = new ArrayList<Integer>();
		appIds.add(12);
		appIds.add(1);
		appIds.add(20);
		return new P2PApplicationInformation(ObjectTransfer.class, EUF_GUID, appIds);
	}

	public ObjectTransfer(MsnMessenger messenger, MsnObject msnObject, MsnUser remote, GUID destinationEndpoint,
			ObjectTransferListener listener) {
		// When no destination endpoint is given, the first of the remote user's endpoint GUIDs is
		// used.
		super(messenger, P2PVersion.P2Pv2, remote, destinationEndpoint == null ? remote.getEndpointGUIDs()[0]
				: destinationEndpoint);
		this.msnObject = msnObject;
		this.listener = listener;
		// The app id follows the object's type: 3 or 16 give 12, 8 or 2 give 11, 11 gives 20, and
		// any other type gives 1.
		if ((msnObject.getType() == 3)
				|| (msnObject.getType() == 16)) {
			appId = 12;
		} else if ((msnObject.getType() == 8)
				|| (msnObject.getType() == 2)) {
			appId = 11;
		} else if (msnObject.getType() == 11) {
			appId = 20;
		} else {
			appId = 1;
		}
		sending = false;
	}

	/**
	 * msnObject is not set here, so validateInvitation must set it before start reads it; appId
	 * keeps its default of 0.
	 */
	public ObjectTransfer(MsnMessenger messenger, P2PSession session) {
		super(messenger, P2PVersion.P2Pv2, session.getRemote(), session.getRemoteEP());
		this.listener = null;
		p2pSession = session;
		sending = true;
	}

	@Override
	public boolean autoAccept() {
		return true;
	}

	@Override
	public int getAppId() {
		return appId;
	}

	@Override
	public GUID getEufGuid() {
		return GUID.parseGUID(EUF_GUID);
	}

	@Override
	public void start() {
		// Only the serving side sends, so on the requesting side start does nothing.
		if (sending) {
			try {
				byte[] data = messenger.getCache().loadObject(msnObject);
				MsnP2PBinaryData dataPreparation = new MsnP2PBinaryData(p2pSession, new byte[] { 0, 0, 0, 0 });
				dataPreparation.setDataPreparationMessage();
				p2pSession.send(dataPreparation);
				int remaining = data.length;
				int cursor = 0;
				// One package number is taken for the whole object and stamped on every chunk.
				int packageId = p2pSession.getP2PBridge().getNextPackageNumber();
				// For example, 3000 bytes go out as chunks of 1222, 1222 and 556, with remaining
				// set to 1778, 556 and 0; stopping the application ends the loop early.
				while ((remaining > 0) && isRunning()) {
					int sendCount = Math.min(remaining, DATA_TRANSFER);
					remaining -= sendCount;

					ByteBuffer buffer = ByteBuffer.allocate(sendCount);
					buffer.put(data, cursor, sendCount);
					MsnP2PBinaryData binaryData = new MsnP2PBinaryData(p2pSession, buffer.array());
					binaryData.setRemaining(remaining);
					binaryData.setPackageNumber((short) packageId);
					// Only the chunk at offset 0 is flagged as the first.
					if (cursor == 0) {
						binaryData.setFirstBinaryDataMsnObject();
					} else {
						binaryData.setBinaryDataMsnObject();
					}
					cursor += sendCount;
					p2pSession.send(binaryData);
				}
				// Finished is reported only when every byte went out, so an empty object finishes
				// right after the preparation message and a stopped loop reports nothing.
				if (remaining == 0) {
					onApplicationFinished();
				}
			} catch (Exception exc) {
				onApplicationError();
			}
		}
	}

	@Override
	public boolean validateInvitation(MsnP2PInvite invite) {
		boolean ret = false;
		MsnSlpRequest request = (MsnSlpRequest) invite.getSlpMessage();
		// The context holds the object as Base64 text, in the form built by getInvitationContext.
		String strContext = request.getBodys().getProperty(KEY_CONTEXT);
		if (strContext != null) {
			strContext = new String(Base64.decode(strContext, Base64.NO_WRAP));
			msnObject = MsnObject.parseMsnObject(strContext);
			if (msnObject != null) {
				// The invitation is accepted only when a parsable object is present and the local
				// cache holds it.
				ret = messenger.getCache().existObject(msnObject);
			}
		}
		return ret;
	}

	@Override
	public void setupInviteMessage(MsnSlpRequest request) {
		// RequestFlags is set before the base class fills in the rest of the request.
		request.setBodyValue("RequestFlags", 0x12);
		super.setupInviteMessage(request);
	}

	/**
	 * Invitation context: the msn object, Base64 encoded.
	 */
	@Override
	public String getInvitationContext() {
		return Base64.encodeToString(msnObject.toString().getBytes(), Base64.NO_WRAP);
	}

	@Override
	public boolean processData(P2PBridge p2pBridge, byte[] data, long remaining, boolean first) {
		boolean result = false;
		// Returns false when this side is sending, is not running, or gets null data; otherwise it
		// returns true, even when the chunk is dropped.
		if (((!sending) && isRunning()) && (data != null)) {
			// A first chunk starts a fresh buffer of the object's declared size, discarding any
			// partial data.
			if (first) {
				buffer = ByteBuffer.allocate(msnObject.getSize());
			} else if (buffer == null) {
				buffer = ByteBuffer.allocate(msnObject.getSize());
			}
			// A chunk that would overflow the declared size is ignored without an error.
			if ((data.length > 0) && (buffer != null) && (buffer.remaining() >= data.length)) {
				byte[] objectBytes = null;
				buffer.put(data);
				// Completion is either a full buffer or the sender reporting nothing remaining; in
				// the second case only the bytes received so far are copied out, e.g. 900 of a
				// declared 1000.
				if ((buffer.position() == msnObject.getSize()) || (remaining == 0)) {
					if (buffer.position() == msnObject.getSize()) {
						objectBytes = buffer.array();
					} else {
						objectBytes = new byte[buffer.position()];
						ByteBuffer buf = ByteBuffer.wrap(objectBytes);
						buf.put(buffer.array(), 0, buffer.position());
					}

					// The hash is compared, and a mismatch rejects the object
					String sha = MsnObject.getSha1d(objectBytes);
					if ((sha == null) || !sha.equals(msnObject.getSha1d())) {
						onApplicationError();
						return true;
					}

					// The listener is null when built from a session, hence the check.
					if (listener != null) {
						listener.onObjectReceived(getRemote(), msnObject, objectBytes);
					}
					onApplicationFinished();
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public ApplicationType getType() {
		return ApplicationType.ObjectTransfer;
	}

}
