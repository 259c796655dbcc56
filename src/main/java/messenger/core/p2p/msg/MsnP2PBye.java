/*
 * Represents an SLP BYE request carried in a P2P message. It is either built from an active
 * session or wrapped around a BYE already received. The request supplies the payload bytes, and
 * the TF marks the payload as an SLP message.
 */
package messenger.core.p2p.msg;

import messenger.core.message.incoming.IncomingSDG;
import messenger.core.p2p.P2PSession;

public class MsnP2PBye extends MsnP2PMessage
{
	private final MsnSlpRequest request;
	private final String callId;
	
	/**
	 * Addresses the BYE from the session's local side to its remote side, with CSeq 0, no forwards
	 * and the session id in the body. The request's call id comes from the invitation's SLP
	 * message, while getCallId returns the session's own call id.
	 */
	public MsnP2PBye(P2PSession p2pSession)
	{
		super(p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());
		
		this.callId = p2pSession.getCallId();
		
		request = new MsnSlpRequest(MsnSlpRequest.Method.BYE, p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());
		
		request.setCSeq(0);
		request.setCallId(p2pSession.getInvitation().getSlpMessage().getCallId());
		request.setMaxForwards(0);
		request.setContentType("application/x-msnmsgr-sessionclosebody");
		request.setBodyValue("SessionID", p2pSession.getSessionId());
		
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_SLP_MESSAGE);
	}
	
	/**
	 * Keeps the received header and request as given; no header fields are set.
	 */
	public MsnP2PBye(IncomingSDG incoming, MsnP2PBinaryHeaderv2 binaryHeader, MsnSlpRequest request)
	{
		super(incoming.getSender(), incoming.getSenderEP(), incoming.getDestination(), incoming.getDestinationEP());
		
		this.binaryHeader = binaryHeader;
		this.request = request;
		this.callId = request.getCallId();
	}
	
	@Override
	public byte[] getPayloadContent() 
	{
		return (request.getBytes());
	}

	public String getCallId()
	{
		return callId;
	}

	@Override
	public MsnSlpMessage getSlpMessage() 
	{
		return (request);
	}
	
	@Override
	public boolean containsSlpMessage()
	{
		return (true);
	}
}
