/*
 * Represents an MSNSLP INVITE inside a P2P packet. It is either built for a new outgoing session
 * from its P2PSession and application, or wrapped around a request parsed from an SDG. Accessors
 * read the session id, app id and EUF-GUID back from the SLP body. A payload longer than
 * MsnP2PBinaryTransfer.DATA_TRANSFER is cut into SlpFragment packets that share the invite's
 * addresses.
 */
package messenger.core.p2p.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messenger.core.message.incoming.IncomingSDG;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.P2PVersion;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.util.GUID;

public class MsnP2PInvite extends MsnP2PMessage
{
	/**
	 * The INVITE sent or received; its serialized bytes are the packet payload.
	 */
	private final MsnSlpRequest request;

	/**
	 * Runs inside the P2PSession constructor, so the application comes from the session.
	 */
	public MsnP2PInvite(P2PSession p2pSession)
	{
		super(p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());

		P2PApplication app = p2pSession.getApplication();
		request = new MsnSlpRequest(MsnSlpRequest.Method.INVITE, p2pSession.getLocal(), p2pSession.getLocalEP(), p2pSession.getRemote(), p2pSession.getRemoteEP());

		// A new INVITE starts at CSeq 0, and the OK answering it uses CSeq + 1.
		request.setCSeq(0);
		request.setCallId(p2pSession.getCallId());
		request.setMaxForwards(0);
		request.setContentType("application/x-msnmsgr-sessionreqbody");
		request.setBodyValue("EUF-GUID", "{" + app.getEufGuid() + "}");
		request.setBodyValue("SessionID", p2pSession.getSessionId());
		request.setBodyValue("AppID", app.getAppId());
		// The application adds its own fields last, after EUF-GUID, SessionID and AppID are set.
		app.setupInviteMessage(request);

		// TF marks the payload as SLP text for the receiving side.
		binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_SLP_MESSAGE);
	}

	public MsnP2PInvite(IncomingSDG incoming, MsnP2PBinaryHeaderv2 binaryHeader, MsnSlpRequest request)
	{
		super(incoming.getSender(), incoming.getSenderEP(), incoming.getDestination(), incoming.getDestinationEP());

		this.binaryHeader = binaryHeader;
		this.request = request;
	}

	private long getBodyNumber(String key)
	{
		// Long.parseLong throws NumberFormatException on null as well, so a missing or non-numeric
		// body value gives 0.
		try {
			return Long.parseLong(request.getBodyValue(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getAppId()
	{
		return (int) getBodyNumber("AppID");
	}

	public GUID getEufGuid()
	{
		return GUID.parseGUID(request.getBodyValue("EUF-GUID"));
	}

	/**
	 * P2Pv2 addresses carry the endpoint as ";{guid}".
	 */
	public P2PVersion getP2PVersion()
	{
		String to = request.getHeaders().getProperty("To");
		// A missing To header falls back to P2Pv1.
		return (to != null && to.contains(";{")) ? P2PVersion.P2Pv2 : P2PVersion.P2Pv1;
	}

	@Override
	public long getSessionId()
	{
		return getBodyNumber("SessionID");
	}

	public String getCallId()
	{
		return request.getCallId();
	}

	@Override
	public byte[] getPayloadContent()
	{
		return request.getBytes();
	}

	@Override
	public MsnSlpMessage getSlpMessage()
	{
		return request;
	}

	@Override
	public boolean containsSlpMessage()
	{
		return true;
	}

	@Override
	public boolean mustBeSplit()
	{
		// Measured on freshly serialized bytes, so each call rebuilds the request text, including
		// its Content-Length.
		return getPayloadContent().length > MsnP2PBinaryTransfer.DATA_TRANSFER;
	}

	/**
	 * Each fragment carries the bytes still to come in a remaining-data TLV of its data header;
	 * the last one carries none.
	 */
	@Override
	public List<MsnP2PMessage> splitMessage()
	{
		byte[] payload = getPayloadContent();
		List<MsnP2PMessage> fragments = new ArrayList<MsnP2PMessage>();
		// For a payload of 2.5 times DATA_TRANSFER, three fragments are made, reporting 1.5 times,
		// 0.5 times and 0 times that size still to come.
		for (int offset = 0; offset < payload.length; offset += MsnP2PBinaryTransfer.DATA_TRANSFER)
		{
			int end = Math.min(payload.length, offset + MsnP2PBinaryTransfer.DATA_TRANSFER);
			fragments.add(new SlpFragment(this, Arrays.copyOfRange(payload, offset, end), payload.length - end));
		}
		return fragments;
	}

	/**
	 * A packet holding one slice of the invite's bytes, marked as SLP, with no SLP accessors of
	 * its own.
	 */
	private static class SlpFragment extends MsnP2PMessage
	{
		private final byte[] data;

		SlpFragment(MsnP2PInvite invite, byte[] data, long remaining)
		{
			super(invite.getSender(), invite.getSenderEP(), invite.getDestination(), invite.getDestinationEP());
			this.data = data;
			binaryHeader.setTF(MsnP2PBinaryHeaderv2.TF_SLP_MESSAGE);
			// The last fragment has 0 remaining and gets no TLV, which is what marks it as the
			// end.
			if (remaining > 0)
				binaryHeader.addRemainingDataSizeTLV(MsnP2PBinaryHeaderv2.DATA_HEADER, remaining);
		}

		@Override
		public byte[] getPayloadContent()
		{
			return data;
		}
	}
}
