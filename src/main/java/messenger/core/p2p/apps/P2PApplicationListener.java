package messenger.core.p2p.apps;

import messenger.core.p2p.P2PSession;

/**
 *
 * This interface provides the methods to receive information
 * about p2p applications and their sessions.
 * 
 * 
 */
public interface P2PApplicationListener {
	/**
	 * Called when the user has accepted an application invitation.
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationAccepted(P2PSession session, P2PApplication app);

	/**
	 * Called when the user has cancelled an application invitation.
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationCancelled(P2PSession session, P2PApplication app);

	/**
	 * Called when the user has received an error or the application was cancelled because of a error
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationError(P2PSession session, P2PApplication app);

	/**
	 * Called when the application has finished successfully
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationFinished(P2PSession session, P2PApplication app);

	/**
	 * Called when an invitation for an application has been sent to a remote client.
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationInivitationSent(P2PSession session, P2PApplication app);

	/**
	 * Called when an invitation for an application has been received from a remote client.
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationInvitationReceived(P2PSession session, P2PApplication app);

	/**
	 * Called when the status of an application has changed.
	 * 
	 * @param session
	 *            The p2p session
	 * @param app
	 *            The application
	 */
	public void applicationStatusChanged(P2PSession session, P2PApplication app);
}
