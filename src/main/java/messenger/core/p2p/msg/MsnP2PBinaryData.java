/*
 * Wraps raw bytes as a P2P data message with a v2 binary header. Outgoing messages are built from
 * a P2PSession, which fixes the endpoints and session id, while incoming ones reuse a header
 * already parsed from an SDG. The setters only adjust header fields, so the sender picks the TF
 * type, the remaining size and the package number before sending.
 */
package messenger.core.p2p.msg;

import messenger.core.message.incoming.IncomingError;
import messenger.core.message.incoming.IncomingSDG;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.p2p.P2PSession;
import messenger.core.session.MsnSession;

public class MsnP2PBinaryData extends MsnP2PMessage {

	private final byte[] data;

	public MsnP2PBinaryData(P2PSession p2pSession, byte[] data) {
		super(p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());
		binaryHeader.setOperationCode(MsnP2PBinaryHeaderv2.OPERATION_CODE_NONE);
		binaryHeader.setSessionID(p2pSession.getSessionId());
		this.data = data;
	}

	public MsnP2PBinaryData(IncomingSDG sdg, MsnP2PBinaryHeaderv2 header, byte[] data) {
		super(sdg.getSender(), sdg.getSenderEP(), sdg.getDestination(), sdg.getDestinationEP());
		this.binaryHeader = header;
		this.data = data;
	}

	/**
	 * Data preparation message.
	 */
	public void setDataPreparationMessage() {
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_DATA_PREPARATION_MESSAGE);
	}

	/**
	 * First binary data from a msn object
	 */
	public void setFirstBinaryDataMsnObject() {
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_PAYLOAD_FIRST_BINARY_DATA_MSNOBJECT);
	}

	/**
	 * First binary data of a file
	 */
	public void setFirstBinaryDataFile() {
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_PAYLOAD_FIRST_BINARY_DATA_FILE);
	}

	/**
	 * Msn Object data actions.
	 */
	public void setBinaryDataMsnObject() {
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_PAYLOAD_BINARY_DATA_MSNOBJECT);
	}

	/**
	 * File Object data actions.
	 */
	public void setBinaryDataFile() {
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_PAYLOAD_BINARY_DATA_FILE);
	}

	/**
	 * A remaining-size TLV is added only when bytes remain, so the last chunk of a transfer
	 * carries none.
	 */
	public void setRemaining(long remaining) {
		if (remaining > 0) {
			binaryHeader.addRemainingDataSizeTLV(MsnP2PBinaryHeaderv2.DATA_HEADER, remaining);
		}
	}

	public void setPackageNumber(short packageNumber) {
		binaryHeader.setPackageNumber(packageNumber);
	}

	@Override
	public byte[] getPayloadContent() {
		return data;
	}

	@Override
	public boolean containsBinarydata() {
		return true;
	}

	@Override
	public void receivedResponse(MsnSession session, MsnIncomingMessage response) {
		// An error response to a message with a nonzero session id closes that session if the
		// handler still finds it; session id 0 is skipped.
		if ((response instanceof IncomingError) && (binaryHeader.getSessionID() != 0x0)) {
			P2PSession p2pSession = session.getMessenger().getP2PHandler()
					.findSessionBySessionId(binaryHeader.getSessionID());
			if (p2pSession != null) {
				p2pSession.close(false, true);
			}
		}
	}

}
