/*
 * Represents an SLP DECLINE response in a P2P message. It refuses a session request or invitation,
 * or is rebuilt from a received one. Each constructor fixes the call id and session id once.
 * getPayloadContent serializes the response, and getSessionId returns the stored id rather than
 * reading the binary header.
 */
package messenger.core.p2p.msg;

import messenger.core.message.incoming.IncomingSDG;
import messenger.core.p2p.P2PSession;
import messenger.core.util.NumberUtils;

public class MsnP2PDecline extends MsnP2PMessage
{
	private final MsnSlpResponse response;
	private final String callId;
	private final long sessionId;
	
	/**
	 * Answers a request within the session: the branch is copied and the CSeq is one above the
	 * request's, so request CSeq 0 gives 1.
	 */
	public MsnP2PDecline(P2PSession p2pSession, MsnSlpRequest request)
	{
		super(p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());
		
		this.callId = request.getCallId();
		this.sessionId = p2pSession.getSessionId();
		
		response = new MsnSlpResponse(MsnSlpResponse.Status.DECLINE, p2pSession.getLocal(), p2pSession.getLocalEP(), 
				   							p2pSession.getRemote(),	p2pSession.getRemoteEP());
		
		response.setBranch(request.getBranch());
		response.setCSeq(request.getCSeq() + 1);
		response.setCallId(callId);
		response.setMaxForwards(0);
		response.setContentType("application/x-msnmsgr-sessionreqbody");
		response.setBodyValue("SessionID", sessionId);
		
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_SLP_MESSAGE);
	}
	
	/**
	 * SessionID is read from the response body; Long.parseLong throws NumberFormatException when
	 * that value is missing or not numeric.
	 */
	public MsnP2PDecline(IncomingSDG incoming, MsnP2PBinaryHeaderv2 binaryHeader, MsnSlpResponse response)
	{
		super(incoming.getSender(), incoming.getSenderEP(), incoming.getDestination(), incoming.getDestinationEP());
		
		this.binaryHeader = binaryHeader;
		this.response = response;
		this.callId = response.getCallId();
		this.sessionId = Long.parseLong(response.getBodyValue("SessionID"));
	}
	
	/**
	 * Replies to an invite by swapping its sender and destination. The binary header gets session
	 * id 0 and a random sequence number. The SLP body carries the invite's session id with CSeq 1.
	 */
	public MsnP2PDecline(MsnP2PInvite invite)
	{
		super(invite.getDestination(), invite.getDestinationEP(), invite.getSender(), invite.getSenderEP());
		
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_SLP_MESSAGE);
		binaryHeader.setSessionID(0x00);
		binaryHeader.setSequenceNumber(NumberUtils.getIntRandom());
		
		this.sessionId = invite.getSessionId();
		this.callId = invite.getCallId();
		
		response = new MsnSlpResponse(MsnSlpResponse.Status.DECLINE, invite.getDestination(), invite.getDestinationEP(),
																  invite.getSender(), invite.getSenderEP());
		
		response.setCSeq(1);
		response.setCallId(callId);
		response.setMaxForwards(0);
		response.setContentType("application/x-msnmsgr-transrespbody");
		response.setBodyValue("SessionID", sessionId);
	}
	
	@Override
	public byte[] getPayloadContent() 
	{
		return (response.getBytes());
	}

	@Override
	public MsnSlpMessage getSlpMessage() 
	{
		return response;
	}
	
	@Override
	public long getSessionId()
	{
		return sessionId;
	}
	
	@Override
	public boolean containsSlpMessage()
	{
		return (true);
	}
}
