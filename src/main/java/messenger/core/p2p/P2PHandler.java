/*
 * Routes peer-to-peer traffic between remote endpoints and the sessions and bridges that carry it.
 * Incoming SDGs are split into P2P messages. A session-request invite for a registered application
 * gets a new session on a bridge chosen by sequence continuity, and an unregistered one gets a
 * decline. Every other message is matched to an existing session, or failing that to a bridge,
 * which handles its ACK bookkeeping before the session sees any signal or data. Locally started
 * transfers create a session on the endpoint's first bridge and send an invite. EndpointCleaner
 * tears sessions and bridges down when the owner goes offline or a PE endpoint disappears.
 */
package messenger.core.p2p;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.MsnObject;
import messenger.core.addressbook.ClientCapabilities;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserEndpoint;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.event.MsnContactListAdapter;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.IncomingSDG;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.p2p.apps.P2PApplicationInformation;
import messenger.core.p2p.apps.filetransfer.FileTransfer;
import messenger.core.p2p.apps.object.ObjectTransfer;
import messenger.core.p2p.apps.object.ObjectTransferListener;
import messenger.core.p2p.msg.MsnP2PDecline;
import messenger.core.p2p.msg.MsnP2PInvite;
import messenger.core.p2p.msg.MsnP2PMessage;
import messenger.core.p2p.msg.P2PMessageFactory;
import messenger.core.util.GUID;

public class P2PHandler
{
	private static final String TAG = P2PHandler.class.getSimpleName();
	
	private final MsnMessenger messenger;
	private final List<P2PSession> sessions;
	/**
	 * Bridges per remote endpoint GUID. One endpoint can hold several when invites arrive on
	 * unrelated sequence streams.
	 */
	private final Map<GUID, List<P2PBridge>> bridges;
	/**
	 * The registry is searched in insertion order, so object transfer is checked before file
	 * transfer.
	 */
	private final List<P2PApplicationInformation> apps;
	private final EndpointCleaner endpointCleaner;

	public P2PHandler(MsnMessenger messenger)
	{
		this.messenger = messenger;
		this.sessions = new CopyOnWriteArrayList<P2PSession>();
		this.bridges = new ConcurrentHashMap<GUID, List<P2PBridge>>();
		this.apps = new ArrayList<P2PApplicationInformation>();

		// add all applications to appList
		this.apps.add(ObjectTransfer.getApplication());
		this.apps.add(FileTransfer.getApplication());
        this.endpointCleaner = new EndpointCleaner();
		this.messenger.getEventDispatcher().addContactListListener(this.endpointCleaner);
	}

	/*
	 * PUBLIC METHODS
	 */
	public ObjectTransfer requestMsnObject(MsnUser remoteContact, GUID preferredEndpoint, MsnObject object, ObjectTransferListener listener)
	{
		ObjectTransfer app = new ObjectTransfer(this.messenger, object, remoteContact, preferredEndpoint, listener);
		this.initiateApplication(app);
		return app;
	}

	/**
	 * Picks the first distinct endpoint GUID whose capabilities include ConvWindowFileTransfer.
	 * When no endpoint qualifies, nothing is started and null is returned.
	 */
	public FileTransfer sendFile(MsnUser user, File file, byte[] preview)
	{
		FileTransfer fileTransfer = null;
		List<GUID> suitableEndpoints = new ArrayList<GUID>();
		for (MsnUserEndpoint endpoint : user.getEndpoints())
		{
			if (endpoint.getIMCapabilities().isSupportCapabilityEx(ClientCapabilities.CapabilitiesEx.ConvWindowFileTransfer) && !suitableEndpoints.contains(endpoint.getGUID()))
			{
				suitableEndpoints.add(endpoint.getGUID());
			}
		}
		if (suitableEndpoints.size() >= 1)
		{
			fileTransfer = new FileTransfer(this.messenger, file, preview, user, suitableEndpoints.get(0));
			this.initiateApplication(fileTransfer);
		}
		return fileTransfer;
	}

	/**
	 * The session is already in sessions and attached to the application before invite runs, so
	 * replies to the invite can be routed back to it.
	 */
	private P2PSession initiateApplication(P2PApplication app)
	{
		P2PSession session = this.createLocalSession(app);
		app.setP2pSession(session);
		session.invite();
		return session;
	}

	/*
	 * HANDLE P2P MESSAGES
	 */
	public boolean handleIncomingMessage(IncomingSDG incomingSDG)
	{
		List<MsnP2PMessage> incomingP2PMessages = P2PMessageFactory.getP2PMessages(incomingSDG);
		for (MsnP2PMessage message : incomingP2PMessages)
		{
			// Only invites carrying a session request body start a new session; other invites are
			// routed like any other message.
			if (message instanceof MsnP2PInvite && "application/x-msnmsgr-sessionreqbody".equalsIgnoreCase(message.getSlpMessage().getContentType()))
			{
				MsnP2PInvite invite = (MsnP2PInvite) message;
				// An invite from an endpoint without PE capabilities is ignored, with neither
				// session nor decline.
				if (invite.getSender().hasPECapabilities(invite.getSenderEP()))
				{
					int appId = invite.getAppId();
					GUID appEuf = invite.getEufGuid();

					if (isApplicationRegistered(appEuf, appId))
					{
						// The remote user requests a new P2PSession!
						P2PBridge bridge = this.getOrCreateP2PBridge(invite);
						if (bridge != null)
						{
							// The bridge handles the invite's ACK request through the new session
							// before checkInvite runs.
							P2PSession session = this.createRemoteSession(invite, bridge);
							bridge.handleIncomingMessage(message, session);
							session.checkInvite();
						}
					} else
					{
						// send a decline
						this.getOrCreateP2PBridge(invite.getSenderEP()).send(new MsnP2PDecline(invite));
						continue;
					}
				}
			} else
			{
				// receive a message on existing P2PSession
				P2PSession session = this.getP2PSession(message);
				// A known session gets bridge bookkeeping first, then either the SLP signal or,
				// failing that, binary data, never both.
				if (session != null)
				{
					P2PBridge bridge = session.getP2PBridge();
					bridge.handleIncomingMessage(message, session);
					if (message.containsSlpMessage())
					{
						session.handleP2PSessionSignal(bridge, message.getSlpMessage());
					} else if (message.containsBinarydata())
					{
						session.handleP2PData(bridge, message);
					}
				} else
				{
					// With no session, a bridge expecting this sequence number still records it
					// and handles its ACK traffic; anything else is dropped.
					P2PBridge bridge = this.findP2PBridgeByRemoteSequenceNumber(message.getBinaryHeader().getSequenceNumber());
					if (bridge != null)
					{
						bridge.handleIncomingMessage(message, null);
					}
				}
			}
		}
		return true;
	}

	/*
	 * RETURN AN EXISTING SESSION FOR A GIVEN MESSAGE
	 */
	private P2PSession getP2PSession(MsnP2PMessage message)
	{
		// get session this answer belongs too
		P2PSession session = this.findSessionBySessionId(message.getSessionId());

		// Lookups run from most to least specific: session id, then call id (SLP messages only),
		// then the bridge's expected sequence number, then an outstanding RACK matching the ACK
		// number. The first hit wins.
		if (session == null && message.containsSlpMessage())
		{
				session = this.findSessionByCallId(message.getSlpMessage().getCallId());
		}

		if (session == null)
		{
			session = this.findSessionByRemoteSequenceNumber(message.getBinaryHeader().getSequenceNumber());
		}

		if (session == null && message.getBinaryHeader().containsACKData())
		{
			session = this.findSessionByACKData(message.getBinaryHeader().getACKSequenceNumber());
		}

		return session;
	}

	/*
	 * FIND SESSION FOR DIFFERENT PARAMETERS
	 */
	public P2PSession findSessionBySessionId(long sessionId)
	{
		for (P2PSession session : this.sessions)
		{
			if (sessionId == session.getSessionId()) return session;
		}
		return null;
	}

	public P2PSession findSessionByCallId(String callId)
	{
		for (P2PSession session : this.sessions)
		{
			if (callId.equals(session.getCallId())) { return session; }
		}
		return null;
	}

	private P2PSession findSessionByRemoteSequenceNumber(long sequenceNumber)
	{
		for (P2PSession session : this.sessions)
		{
			// Sessions sharing a bridge all match the same number, so the earliest registered one
			// wins.
			if (sequenceNumber == session.getP2PBridge().getRemoteSequenceNumber()) { return session; }
		}
		return null;
	}

	private P2PSession findSessionByLocalSequenceNumber(long sequenceNumber)
	{
		for (P2PSession session : this.sessions)
		{
			if (sequenceNumber == session.getP2PBridge().getLocalSequenceNumber()) { return session; }
		}
		return null;
	}

	private P2PSession findSessionByACKData(long ackValue)
	{
		for (P2PSession session : this.sessions)
		{
			// This works because getP2PSession runs before the bridge's handleAck removes that
			// RACK key.
			if (session.getP2PBridge().isRequestForAck(ackValue)) { return session; }
		}
		return null;
	}

	private P2PSession findSessionByRemoteEndpoint(GUID remoteEndpoint)
	{
		for (P2PSession session : this.sessions)
		{
			if (session.getRemoteEP().equals(remoteEndpoint)) { return session; }
		}
		return null;
	}

	/*
	 * FIND P2PBRIDGE
	 */
	private P2PBridge findP2PBridgeByRemoteSequenceNumber(long sequenceNumber)
	{
		// Scans every endpoint's bridges and returns the first match in map iteration order.
		for (List<P2PBridge> bridgeList : this.bridges.values())
		{
			for (P2PBridge bridge : bridgeList)
			{
				if (sequenceNumber == bridge.getRemoteSequenceNumber()) { return bridge; }
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private P2PBridge findP2PBridgeByLocalSequenceNumber(long sequenceNumber)
	{
		for (List<P2PBridge> bridgeList : this.bridges.values())
		{
			for (P2PBridge bridge : bridgeList)
			{
				if (sequenceNumber == bridge.getLocalSequenceNumber()) { return bridge; }
			}
		}
		return null;
	}

	/*
	 * CREATE SESSIONS
	 */
	private P2PSession createLocalSession(P2PApplication app)
	{
		// A locally started session shares the endpoint's first bridge, which is created if
		// needed.
		P2PBridge bridge = this.getOrCreateP2PBridge(app.getRemoteEP());
		P2PSession session = new P2PSession(this.messenger, bridge, app);

		this.sessions.add(session);
		return session;
	}

	private P2PBridge getOrCreateP2PBridge(GUID guid)
	{
		P2PBridge bridge = null;
		List<P2PBridge> bridgeList = this.bridges.get(guid);
		if (bridgeList == null)
		{
			bridgeList = new ArrayList<P2PBridge>();
			this.bridges.put(guid, bridgeList);
		}
		// reuse the first known bridge for this endpoint
		Iterator<P2PBridge> iterator = bridgeList.iterator();
		if (iterator.hasNext())
		{
			bridge = iterator.next();
		}

		if (bridge == null)
		{
			bridge = new SDGBridge(this.messenger);
			bridgeList.add(bridge);
		}
		return bridge;
	}

	/**
	 * Reuses the bridge whose expected remote sequence number equals the message's, otherwise
	 * appends a new SDGBridge. Example: a bridge expecting 1200 takes an invite with sequence
	 * 1200, while an invite with 7000 gets a second bridge for that endpoint.
	 */
	private P2PBridge getOrCreateP2PBridge(MsnP2PMessage message)
	{
		P2PBridge bridge = null;
		List<P2PBridge> bridgeList = this.bridges.get(message.getSenderEP());
		if (bridgeList == null)
		{
			bridgeList = new ArrayList<P2PBridge>();
			this.bridges.put(message.getSenderEP(), bridgeList);
		}
		for (P2PBridge checkBridge : bridgeList)
		{
			if (checkBridge.getRemoteSequenceNumber() == message.getBinaryHeader().getSequenceNumber())
			{
				bridge = checkBridge;
				break;
			}
		}

		if (bridge == null)
		{
			bridge = new SDGBridge(this.messenger);
			bridgeList.add(bridge);
		}
		return bridge;
	}

	/**
	 * Returns null when no registered application matches. Otherwise the session is registered
	 * before returning, so later messages can find it.
	 */
	private P2PSession createRemoteSession(MsnP2PInvite invite, P2PBridge bridge)
	{
		P2PSession session = null;
		Class<? extends P2PApplication> appClass = getApplication(invite.getEufGuid(), invite.getAppId());
		if (appClass != null)
		{
			session = new P2PSession(this.messenger, bridge, invite, appClass);

			this.sessions.add(session);
		}
		return session;
	}

	public void onP2PSessionClosed(P2PSession session)
	{
		// Only routing forgets the session; its bridge stays in bridges.
		this.sessions.remove(session);
	}

	/*
	 * APPLICATION METHODS
	 */

	private boolean isApplicationRegistered(GUID eufGuid, int appId)
	{
		boolean isregistered = false;
		// A null GUID or app id 0 is never registered. The first application with the same GUID
		// decides alone: if it lacks the app id, the search stops with false even if a later entry
		// would match.
		if (eufGuid != null && appId != 0)
		{
			// only the first application with a matching GUID is considered
			for (P2PApplicationInformation app : this.apps)
			{
				if (app.getEufGuid().equals(eufGuid))
				{
					if (app.supportsAppId(appId))
					{
						isregistered = true;
					}
					break;
				}
			}
		}
		return isregistered;
	}

	private Class<? extends P2PApplication> getApplication(GUID eufGuid, int appId)
	{
		Class<? extends P2PApplication> appClass = null;
		// Uses the same matching rule as isApplicationRegistered, so both agree on which invites
		// get a session, and returns that entry's application class.
		if (eufGuid != null && appId != 0)
		{
			// only the first application with a matching GUID is considered
			for (P2PApplicationInformation app : this.apps)
			{
				if (app.getEufGuid().equals(eufGuid))
				{
					if (app.supportsAppId(appId))
					{
						appClass = app.getApplicationClass();
					}
					break;
				}
			}
		}
		return appClass;
	}

	/**
	 * Reacts to contact list events by closing sessions and dropping bridges that can no longer be
	 * reached.
	 */
	private class EndpointCleaner extends MsnContactListAdapter
	{
		public void ownerStatusChanged(MsnMessenger messenger)
		{
			// Going offline closes every session and forgets every bridge. Iterating a
			// CopyOnWriteArrayList walks a snapshot, so the list may change during close without
			// breaking the loop.
			if (messenger.getOwner().getStatus() == MsnUserStatus.OFFLINE)
			{
				for (P2PSession session : P2PHandler.this.sessions)
				{
					session.close();
				}
				P2PHandler.this.sessions.clear();
				P2PHandler.this.bridges.clear();
			}
		}

		public void contactEndPointRemoved(MsnMessenger messenger,MsnUser msnUser, GUID guid, ClientCapabilities.CapabilityType type)
		{
			// Only removal of a PE endpoint matters: its sessions are closed and all its bridges
			// dropped, but the closed sessions are not removed from sessions here.
			if (type == ClientCapabilities.CapabilityType.PE)
			{
				for (P2PSession session : P2PHandler.this.sessions)
				{
					if (session.getRemoteEP().equals(guid))
					{
						session.close();
					}
				}
				P2PHandler.this.bridges.remove(guid);
			}
		}
	}
}
