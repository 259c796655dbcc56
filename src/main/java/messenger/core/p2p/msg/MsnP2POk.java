/*
 * Represents a 200 OK SLP response in a P2P packet. It is either built to accept a session's
 * INVITE or wrapped around a response parsed from an SDG, and its payload is the response text.
 */
package messenger.core.p2p.msg;

import messenger.core.message.incoming.IncomingSDG;
import messenger.core.p2p.P2PSession;

public class MsnP2POk extends MsnP2PMessage
{
	private final MsnSlpResponse response;

	public MsnP2POk(P2PSession p2pSession, MsnSlpRequest request)
	{
		super(p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());

		response = new MsnSlpResponse(MsnSlpResponse.Status.OK, p2pSession.getLocal(), p2pSession.getLocalEP(),
				p2pSession.getRemote(), p2pSession.getRemoteEP());

		// Branch and Call-ID are copied from the request and CSeq is raised by one, so the peer
		// can match this answer to its INVITE.
		response.setBranch(request.getBranch());
		response.setCSeq(request.getCSeq() + 1);
		response.setCallId(request.getCallId());
		response.setMaxForwards(0);
		response.setContentType("application/x-msnmsgr-sessionreqbody");
		response.setBodyValue("SessionID", p2pSession.getSessionId());

		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_SLP_MESSAGE);
	}

	public MsnP2POk(IncomingSDG incoming, MsnP2PBinaryHeaderv2 binaryHeader, MsnSlpResponse response)
	{
		super(incoming.getSender(), incoming.getSenderEP(), incoming.getDestination(), incoming.getDestinationEP());

		this.binaryHeader = binaryHeader;
		this.response = response;
	}

	@Override
	public byte[] getPayloadContent()
	{
		return response.getBytes();
	}

	@Override
	public MsnSlpMessage getSlpMessage()
	{
		return response;
	}

	@Override
	public boolean containsSlpMessage()
	{
		return true;
	}

	@Override
	public long getSessionId()
	{
		// The session id is read from the SLP body, not from the binary header; a missing or
		// non-numeric value gives 0.
		try {
			return Long.parseLong(response.getBodyValue("SessionID"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
