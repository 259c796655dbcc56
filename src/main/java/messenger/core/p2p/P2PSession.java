package messenger.core.p2p;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.p2p.msg.MsnP2PBinaryData;
import messenger.core.p2p.msg.MsnP2PBinaryHeaderv2;
import messenger.core.p2p.msg.MsnP2PBye;
import messenger.core.p2p.msg.MsnP2PDecline;
import messenger.core.p2p.msg.MsnP2PInvite;
import messenger.core.p2p.msg.MsnP2PMessage;
import messenger.core.p2p.msg.MsnP2POk;
import messenger.core.p2p.msg.MsnSlpMessage;
import messenger.core.p2p.msg.MsnSlpRequest;
import messenger.core.p2p.msg.MsnSlpResponse;
import messenger.core.util.GUID;
import messenger.core.util.NumberUtils;

/**
 *         The application and P2P bridge glue to maintain the session
 *         and to manage the application active/accepted/closed session status
 *         thru a Finite State Machine implementation. 
 *
 */
public class P2PSession {
	/**
	 * Inactivity limit in milliseconds (120000 = two minutes) before the timeout task hands the
	 * session to the P2P handler.
	 */
	private final static long TIMEOUT = 120000; 
	
	private long sessionId = 0;
	private String callId = "";
	private Timer timeoutTimer = null;
	private P2PVersion p2pVersion = P2PVersion.None;
	private long lastSessionActivity = 0;
	
	private final MsnMessenger messenger;
	private final P2PBridge p2pBridge;
	private final P2PApplication p2pApplication;
	
	private final MsnUser local;
	private final MsnUser remote;
	private final GUID localEP;
	private final GUID remoteEP;

	private MsnP2PInvite invitation;
	private P2PSessionStatus sessionStatus;

	private enum P2PSessionStatus {
		WaitingForLocal,
		WaitingForRemote,
		Active,
		Closed
	}
	
	/**
	 * P2PSession constructor for a session initialized at our side
	 * 
	 * @param messenger	The main Messenger instance to access to the P2P handler
	 * @param bridge  	The P2P bridge to send out the P2P messages
	 * @param application	The P2P application to invite the remote client
	 */
	public P2PSession(MsnMessenger messenger, P2PBridge bridge, 
			P2PApplication application) 
	{
		this.messenger = messenger;
		p2pBridge = bridge;
		p2pApplication = application;
		
		p2pVersion = application.getP2PVersion();
		this.local = application.getLocal();
		this.remote = application.getRemote();
		this.localEP = application.getLocalEP();
		this.remoteEP = application.getRemoteEP();
		
		sessionId = NumberUtils.getIntRandom();
		callId = generateNewCallId();
		
		invitation = new MsnP2PInvite(this);

		// Closed also marks a session that has not started yet, so invite() and checkInvite() only
		// act from this state.
		sessionStatus = P2PSessionStatus.Closed;
	}

	/**
	 * P2PSession constructor for a session initiated at remote side
	 * 
	 * @param messenger	The main Messenger instance to access to the P2P handler    	
	 * @param bridge	The P2P bridge to send out the P2P messages
	 * @param invitation	The incoming P2P invitation
	 * @param appClazz	The P2P application class to be instantiated
	 */
	public P2PSession(MsnMessenger messenger, P2PBridge bridge, MsnP2PInvite invitation, 
			Class<? extends P2PApplication> appClazz) 
	{        
		this.messenger = messenger;
		p2pBridge = bridge;
		
		p2pVersion = invitation.getP2PVersion();
		this.local = messenger.getOwner();
		this.remote = invitation.getSender();
		this.localEP = messenger.getMachineGUID();
		this.remoteEP = invitation.getSenderEP();
		this.sessionId = invitation.getSessionId();
		callId = invitation.getCallId();

		this.invitation = invitation;
		
		// Starts Closed; checkInvite() moves it to WaitingForLocal before the invitation is
		// validated.
		sessionStatus = P2PSessionStatus.Closed;

		p2pApplication = P2PApplication.createInstance(messenger,
				appClazz, this);
	}
	/**
	 * @return the corresponding P2P bridge
	 */
	public P2PBridge getP2PBridge() {
		return p2pBridge;
	}

	/**
	 * @return the related MsnP2PInvite message
	 */
	public MsnP2PInvite getInvitation() {
		return invitation;
	}

	/**
	 * @return the Call-ID associated to the session
	 */
	public String getCallId() {
		return callId;
	}

	/**
	 * @return the P2P application associated to the session
	 */
	public P2PApplication getApplication() {
		return p2pApplication;
	}
	
	/**
	 * Reset the P2P session timeout timer
	 */
	protected synchronized void resetTimeout() {
		lastSessionActivity = System.currentTimeMillis();
		// Only one timer runs at a time. Later calls just stamp the activity time, and the Timeout
		// task checks that stamp when it fires.
		if (timeoutTimer == null) {
			timeoutTimer = new Timer("P2P Session Timeout [" + sessionId + "] for " + 
					remote.getId() + "{" + remoteEP.toString() + "}");
			timeoutTimer.schedule(new Timeout(), TIMEOUT);
		}
	}

	/**
	 * Cancel the P2P session timeout timer
	 */
	protected synchronized void clearTimeout () {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	/**
	 * Send a P2P message
	 * 
	 * @param p2pMessage	The P2P message to be sent
	 */
	public void send(MsnP2PMessage p2pMessage) {
		resetTimeout();
    	p2pBridge.send(p2pMessage);
	}
	
	public void checkInvite() {
		if (sessionStatus == P2PSessionStatus.Closed) {
			// The state changes before accept() or close() runs, so accept() sends the OK and
			// close() sends a decline for a refused invitation.
			sessionStatus = P2PSessionStatus.WaitingForLocal;
			if (p2pApplication != null && p2pApplication.validateInvitation(invitation)) {
				if (p2pApplication.autoAccept()) {
					accept();
				}
				else {
		            messenger.getEventDispatcher().fireApplicationInvitationReceived(this, p2pApplication);
				}
			}
			else {
				close();
			}
		}
	}
	
	/**
	 * Starts a P2P session by sending the appropriate P2P message
	 */
	public void invite() {
		if (sessionStatus == P2PSessionStatus.Closed) {
			sessionStatus = P2PSessionStatus.WaitingForRemote;
			// The invitation is sent on its own thread so the caller does not block on the bridge.
			new Thread() {
				public void run() {
					send(invitation);
					messenger.getEventDispatcher().
						fireApplicationInvitationSent(P2PSession.this, p2pApplication);
				}
			}.start();
		} 		
    }
    
    /**
     * Accept a P2P session
     * 
     * @return true if the session is accepted
     */
    
    public synchronized boolean accept() {
    	boolean result = false;
		if (sessionStatus == P2PSessionStatus.WaitingForLocal ||
				sessionStatus == P2PSessionStatus.WaitingForRemote) {
			// An OK goes out only when we are answering a remote invitation. When the remote OK
			// triggered this call, nothing is sent back.
			final boolean sendOk = (sessionStatus == P2PSessionStatus.WaitingForLocal);
			// Set before the worker starts, so a second accept() call returns false.
			sessionStatus = P2PSessionStatus.Active;
			// Start the application itself in another thread
			new Thread(new Runnable() {
				@Override
				public void run() {
	                messenger.getEventDispatcher().
	                	fireApplicationAccepted(P2PSession.this, p2pApplication);

	                if (sendOk) {
	                	MsnP2POk ok = new MsnP2POk(P2PSession.this, 
	                			(MsnSlpRequest)invitation.getSlpMessage());
	                	send(ok);
	                }
	                p2pApplication.start();
				}
			}, "P2P-" + sessionId + " Application Worker").start();
			result = true;
		}
		return result;
    }		

    /**
     * Close the P2P session for a normal close
     * 
     * @return true if the P2P session has been closed
     */
    public boolean close() {
    	return close(false, false);
    }
    
    /**
     * Close the P2P session forcing the value of declined and/or error flags
     * 
     * @param declined	true if the P2P session has been closed by the remote side
     * @param error	true if the P2P session exited in error state
     * @return true if the P2P session has been closed
     */
    public synchronized boolean close(boolean declined, boolean error) {
    	boolean result = true;
		if (sessionStatus != P2PSessionStatus.Closed) {
			// Both flags are read before the state is overwritten. When declined is true the
			// remote side already ended the session, so no decline or Bye is sent.
			final boolean sendDecline = (sessionStatus == P2PSessionStatus.WaitingForLocal) && !declined;
			final boolean sendBye = ((sessionStatus == P2PSessionStatus.Active) ||
					(sessionStatus == P2PSessionStatus.WaitingForRemote)) && !declined;
			sessionStatus = P2PSessionStatus.Closed;
			new Thread() {
				@Override
				public void run() {
					// The application is stopped before the event fires, and the event fires
					// before any decline or Bye is sent.
					p2pApplication.stop();
					if (error) {
						messenger.getEventDispatcher().
							fireApplicationError(P2PSession.this, p2pApplication);
					}
					else if (p2pApplication.isFinished()) {
						messenger.getEventDispatcher().
							fireApplicationFinished(P2PSession.this, p2pApplication);						
					}
					else {
						messenger.getEventDispatcher().
							fireApplicationCancelled(P2PSession.this, p2pApplication);
					}
					if (sendDecline) {
						MsnP2PDecline decline = new MsnP2PDecline(P2PSession.this, 
								(MsnSlpRequest)invitation.getSlpMessage());
						send(decline);
					}
					else {
						// A finished application sends a Bye even when the remote side declined.
						if (sendBye || p2pApplication.isFinished()) {
							send(new MsnP2PBye(P2PSession.this));
						}
					}
				}
			}.start();
		}
		else {
			result = false;
		}
		return result;
    }

    /**
     * Generate a random Call-ID
     * 
     * @return the Call-ID
     */
    private static String generateNewCallId() {
		String hex = NumberUtils.toHexValue(NumberUtils.getIntRandom()).toUpperCase();
		// Only the final hex group varies; the rest of the Call-ID is a fixed prefix.
		return "{2B073406-65D8-A7B2-5B13-B287" + hex + "}";
	}
    
	/**
	 * @return the local client
	 */
	public MsnUser getLocal() {
		return local;
	}
	
	/**
	 * @return the local endpoint
	 */
	public GUID getLocalEP() {
		return localEP;
	}

	/**
	 * @return the remote client
	 */
	public MsnUser getRemote() {
		return remote;
	}
	
	/**
	 * @return the remote endpoint
	 */
	public GUID getRemoteEP() {
		return remoteEP;
	}

	/**
	 * @return the SessionId 
	 */
	public long getSessionId() {
		return sessionId;
	}

    /*
     * Pass the binary data packets on to the application
     */
	public boolean handleP2PData(P2PBridge bridge, MsnP2PMessage p2pMessage) {
		boolean result = false;
		
		// The timeout is refreshed even for a closed session or a non-binary message.
		resetTimeout();		
		if (sessionStatus != P2PSessionStatus.Closed) {
			if (p2pApplication != null) {
				// Our application should receive binary data only
				if (p2pMessage.containsBinarydata()) {
					byte[] data = ((MsnP2PBinaryData)p2pMessage).getPayloadContent();
					MsnP2PBinaryHeaderv2 binaryHeader = p2pMessage.getBinaryHeader();
					// Skip 4-byte zeroed payloads
					if (binaryHeader.getTF() == MsnP2PBinaryHeaderv2.TF_DATA_PREPARATION_MESSAGE && binaryHeader.getDataSize() == 4) {
						byte [] zeroBytes = new byte[4];
						if (Arrays.equals(data, zeroBytes))
							return true;
					}
					// TF 5 or 7 only sets the flag passed to processData. The caller gets whatever
					// processData returns.
					if (binaryHeader.getTF() == MsnP2PBinaryHeaderv2.TF_PAYLOAD_FIRST_BINARY_DATA_MSNOBJECT || binaryHeader.getTF() == MsnP2PBinaryHeaderv2.TF_PAYLOAD_FIRST_BINARY_DATA_FILE)
						result = true;
					result = p2pApplication.processData(bridge, data, binaryHeader.getRemainingData(), result);
				}
			}
		}
		return result;
	}
	
	public void onApplicationFinished() {
		close();
	}
	
	public void onApplicationError() {
		close(false, true);
	}
	
	public boolean handleP2PSessionSignal(P2PBridge bridge, MsnSlpMessage slpMessage) {
		if (slpMessage.isRequest()) {
			MsnSlpRequest msnSlpRequest = (MsnSlpRequest)slpMessage;
			
			// A remote BYE closes the session as declined, so no Bye is sent back.
			if ("application/x-msnmsgr-sessionclosebody".equals(msnSlpRequest.getContentType()) &&
					msnSlpRequest.getMethod() == MsnSlpRequest.Method.BYE) {
				close(true, false);
			}
			else if ("application/x-msnmsgr-transreqbody".equals(msnSlpRequest.getContentType()) ||
					"application/x-msnmsgr-transrespbody".equals(msnSlpRequest.getContentType()) ||
					"application/x-msnmsgr-transdestaddrupdate".equals(msnSlpRequest.getContentType())) {
				// Decline transport negotiation requests
				send(new MsnP2PDecline(this, msnSlpRequest));
			}
		}
		else {
			MsnSlpResponse msnSlpResponse = (MsnSlpResponse)slpMessage;
			
			if (msnSlpResponse.getStatus() == MsnSlpResponse.Status.OK) {
				// accept() acts only in a waiting state, so an OK for an active or closed session
				// is ignored.
				accept();
			}
			else if (msnSlpResponse.getStatus() == MsnSlpResponse.Status.DECLINE) {
                close(true, false);
			}
			else if (msnSlpResponse.getStatus() == MsnSlpResponse.Status.ERROR) {
                // An ERROR response closes without a reply and also fires the error event.
                close(true, true);
			}
		}
		// Always true, even for signals that match no branch.
		return true;
	}
	
	private class Timeout extends TimerTask {
		public void run() {
			long inactiveTime = System.currentTimeMillis() - lastSessionActivity;
			
			// A session waiting for a local or remote answer never times out here; it keeps
			// rescheduling.
			if (inactiveTime > TIMEOUT &&
					sessionStatus != P2PSessionStatus.WaitingForLocal &&
					sessionStatus != P2PSessionStatus.WaitingForRemote)
			{
				// The session is handed to the P2P handler; close() is not called from here.
				messenger.getP2PHandler().onP2PSessionClosed(P2PSession.this);
				timeoutTimer = null;
			}
			else {
				timeoutTimer.cancel();
				timeoutTimer = new Timer("P2P Session Timeout [" + sessionId + "] for " + 
	        			remote.getId() + "{" + remoteEP.toString() + "}");
				// Waits only the time left. If activity was 30000 ms ago, the next check runs in
				// 90000 ms; an overdue waiting session waits a full TIMEOUT.
				long waitTime = TIMEOUT - inactiveTime;
				timeoutTimer.schedule(new Timeout(), (waitTime > 0) ? waitTime : TIMEOUT);
			}
		}
	}	
}
