/*
 * Refuses a direct-connection request. It copies the request's branch, Call-ID, CSeq plus one and
 * any SessionID into a 603 DECLINE SLP response. The response text becomes the body of a
 * plain-text SDG addressed to the remote endpoint.
 */
package messenger.core.p2p.msg;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingMultiMime;
import messenger.core.util.GUID;
import messenger.core.util.StringUtils;

/**
 * The SDG answer to a Signal/P2P request (direct connection negotiation): a 603 Decline in text.
 */
public class MsnP2PSignalDecline extends OutgoingMultiMime
{
	public MsnP2PSignalDecline(MsnMessenger messenger, MsnUser remote, GUID remoteEP, MsnSlpRequest request)
	{
		super(messenger, remote);
		setCommand("SDG");

		// The address is the member type code, the id and the remote endpoint GUID in braces, so
		// only that endpoint receives the answer.
		routingHeader.setProperty("To", remote.getMemberType().getCode() + ":" + remote.getId() + ";epid={" + remoteEP + "}");
		contentHeader.setProperty("Messaging", "2.0");
		contentHeader.setProperty("Message-Type", "Signal/P2P");
		contentHeader.setProperty("Content-Type", "text/plain; charset=UTF-8");

		MsnSlpResponse response = new MsnSlpResponse(MsnSlpResponse.Status.DECLINE, messenger.getOwner(), messenger.getMachineGUID(),
				remote, remoteEP);
		response.setBranch(request.getBranch());
		response.setCSeq(request.getCSeq() + 1);
		response.setCallId(request.getCallId());
		response.setMaxForwards(0);
		response.setContentType("application/x-msnmsgr-transrespbody");
		String sessionId = request.getBodyValue("SessionID");
		// SessionID is echoed only when the request had one, so no empty field is written.
		if (sessionId != null)
			response.setBodyValue("SessionID", sessionId);

		contentData.append(StringUtils.getString(response.getBytes()));
	}
}
