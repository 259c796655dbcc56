/*
 * Base for applications carried over a P2P session. It holds the local and remote users and
 * endpoint GUIDs, the message version, the session, and a running/finished lifecycle that
 * subclasses drive. The constructor takes the local side from the messenger and the remote side
 * from its arguments. Subclasses supply the identity, invitation and data-handling hooks.
 * createInstance builds a receiving-side instance by reflection, setupInviteMessage adds the
 * subclass context to an outgoing invite, and the two completion callbacks end the run and report
 * to the session.
 */
package messenger.core.p2p.apps;

import java.lang.reflect.Constructor;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.P2PBridge;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.P2PVersion;
import messenger.core.p2p.msg.MsnP2PInvite;
import messenger.core.p2p.msg.MsnSlpRequest;
import messenger.core.util.GUID;

/**
 *
 * This class provides the skeleton for applications that
 * are used over the P2P Network.
 *
 */
public abstract class P2PApplication {
	/**
	 * The key to get the Context body from the Invite request.
	 */
	protected final static String KEY_CONTEXT = "Context";
	/**
	 * The p2p session used for this p2p application.
	 */
	protected P2PSession p2pSession;

	/**
	 * The global endpoint identifier that identifies this client.
	 */
	protected GUID localEP = GUID.createEmptyGuid();
	/**
	 * The global endpoint identifier that identifies the remote client.
	 */
	protected GUID remoteEP = GUID.createEmptyGuid();

	/**
	 * status changes only through setStatus; stop and the completion callbacks change running and
	 * finished, not this value.
	 */
	private P2PApplicationStatus status = P2PApplicationStatus.Waiting;
	private P2PVersion version = P2PVersion.P2Pv2;

	/**
	 * finished becomes true only in onApplicationFinished. running starts true and nothing here
	 * sets it back once cleared, so each instance runs once.
	 */
	private boolean finished = false;
	private boolean running = true;

	protected final MsnMessenger messenger;

	private MsnUser local;
	private MsnUser remote;

	/**
	 * Creates the application for the given remote contact and endpoint.
	 * 
	 * @param messenger
	 *            The messenger that handles the base application session
	 */
	protected P2PApplication(MsnMessenger messenger, P2PVersion ver, MsnUser remote, GUID remoteEP) {
		this.messenger = messenger;
		this.version = ver;
		// The local user and endpoint always come from the messenger, replacing the empty GUID set
		// by the field initializer.
		this.local = messenger.getOwner();
		this.localEP = messenger.getMachineGUID();

		this.remote = remote;
		this.remoteEP = remoteEP;
	}

	/**
	 * Returns the Messenger instance that this application is working under.
	 * 
	 * @return The messenger.
	 */
	public MsnMessenger getMessenger() {
		return messenger;
	}

	/**
	 * get the account identifier of the remote client.
	 * 
	 * @return The calling Contact.
	 */
	public MsnUser getRemote() {
		return remote;
	}

	public void setRemote(MsnContact remote) {
		this.remote = remote;
	}

	public MsnUser getLocal() {
		return local;
	}

	public void setLocal(MsnContact local) {
		this.local = local;
	}

	/**
	 * get the global endpoint identifier that identifies this client.
	 * 
	 * @return The local Endpoint.
	 */
	public GUID getLocalEP() {
		return localEP;
	}

	public void setLocalEP(GUID localEP) {
		this.localEP = localEP;
	}

	/**
	 * get the global endpoint identifier that identifies the remote client.
	 * 
	 * @return The remote Endpoint.
	 */
	public GUID getRemoteEP() {
		return remoteEP;
	}

	public void setRemoteEP(GUID remoteEP) {
		this.remoteEP = remoteEP;
	}

	/**
	 * Returns the status of the Application.
	 * 
	 * @return The status.
	 */
	public P2PApplicationStatus getStatus() {
		return status;
	}

	public void setStatus(P2PApplicationStatus status) {
		this.status = status;
	}

	/**
	 * This is the version of the p2p application messages.
	 * 
	 * @return The version.
	 */
	public P2PVersion getP2PVersion() {
		return version;
	}

	public void setVersion(P2PVersion version) {
		this.version = version;
	}

	/**
	 * Returns the P2P SLP Session keeping the connection steady.
	 * 
	 * @return The session.
	 */
	public P2PSession getP2pSession() {
		return p2pSession;
	}

	public void setP2pSession(P2PSession p2pSession) {
		this.p2pSession = p2pSession;
	}

	/**
	 * Subclasses that add body values override this and call super so the Context entry is still
	 * written.
	 */
	public void setupInviteMessage(MsnSlpRequest request) {
		request.setBodyValue(KEY_CONTEXT, getInvitationContext());
	}

	public static P2PApplication createInstance(MsnMessenger messenger, Class<? extends P2PApplication> appClass, P2PSession session) {
		P2PApplication application = null;

		try {
			// The class must declare a public constructor taking exactly (MsnMessenger,
			// P2PSession), because getConstructor finds only public ones. Any reflection failure,
			// including an exception thrown inside that constructor, is printed and null is
			// returned, so callers must check for null.
			Constructor<? extends P2PApplication> constructor = appClass.getConstructor(new Class[] { MsnMessenger.class, P2PSession.class });
			application = constructor.newInstance(new Object[] { messenger, session });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return application;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Stops this current p2p application.
	 */
	public boolean stop() {
		// Returns true only for the call that moves running from true to false; later calls return
		// false, so overrides can run their cleanup exactly once.
		boolean stopped = false;

		if (running) {
			this.running = false;
			stopped = true;
		}

		return stopped;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Is used by SLP session to know the App was closed vithout completion, not used on user stop
	 */
	protected void onApplicationError() {
		// The running guard makes this a no-op after a stop or a finish. It calls stop(), so a
		// subclass override of stop runs its cleanup before the session is told.
		if (running) {
			finished = false;
			stop();

			if (p2pSession != null)
				p2pSession.onApplicationError();
		}
	}

	/**
	 * Is used by SLP session to know the App was closed successfully, not used on user stop
	 */
	protected void onApplicationFinished() {
		if (running) {
			finished = true;
			// running is cleared directly instead of through stop(), so subclass stop logic, such
			// as discarding partial data, is skipped on success.
			running = false;

			if (p2pSession != null)
				p2pSession.onApplicationFinished();
		}
	}

	public abstract int getAppId();

	public abstract GUID getEufGuid();

	public abstract boolean validateInvitation(MsnP2PInvite invite);

	public abstract boolean autoAccept();

	public abstract String getInvitationContext();

	public abstract void start();

	public abstract boolean processData(P2PBridge bridge, byte[] data, long remaining, boolean first);

	public abstract ApplicationType getType();

	public enum P2PApplicationStatus {
		/**
		 * The application is waiting to be accepted or started
		 */
		Waiting,
		/**
		 * The application is running.
		 */
		Active,
		/**
		 * The application completed successfully.
		 */
		Finished,
		/**
		 * The application was stopped by user.
		 */
		Aborted,
		/**
		 * An error ocurred while executing the application.
		 */
		Error
	}

	public enum ApplicationType {
		ObjectTransfer, FileTransfer;
	}
}
