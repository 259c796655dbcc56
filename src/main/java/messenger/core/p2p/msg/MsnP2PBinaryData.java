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
		binaryHeader.setOperationCode(0x0);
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
		binaryHeader.setTF((byte) 0x1);
	}

	/**
	 * First binary data from a msn object
	 */
	public void setFirstBinaryDataMsnObject() {
		binaryHeader.setTF((byte) 0x5);
	}

	/**
	 * First binary data of a file
	 */
	public void setFirstBinaryDataFile() {
		binaryHeader.setTF((byte) 0x7);
	}

	/**
	 * Msn Object data actions.
	 */
	public void setBinaryDataMsnObject() {
		binaryHeader.setTF((byte) 0x4);
	}

	/**
	 * File Object data actions.
	 */
	public void setBinaryDataFile() {
		binaryHeader.setTF((byte) 0x6);
	}

	public void setRemaining(long remaining) {
		if (remaining > 0) {
			binaryHeader.addRemainingDataSizeTLV(2, remaining);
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
		if ((response instanceof IncomingError) && (binaryHeader.getSessionID() != 0x0)) {
			P2PSession p2pSession = session.getMessenger().getP2PHandler()
					.findSessionBySessionId(binaryHeader.getSessionID());
			if (p2pSession != null) {
				p2pSession.close(false, true);
			}
		}
	}

}
