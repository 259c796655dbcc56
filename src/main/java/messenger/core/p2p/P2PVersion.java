/*
 * Names the P2P protocol version of a session, or None.
 */
package messenger.core.p2p;

public enum P2PVersion {
	P2Pv1,
	P2Pv2,
	None
}
