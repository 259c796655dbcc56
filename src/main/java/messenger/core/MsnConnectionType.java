package messenger.core;

/**
 * The kind of direct connection a peer can offer (the P2P "Conn-Type" values). Only named as the
 * return type of MsnConnection.getConnectionType(), which nothing implements, so it has no
 * constants yet.
 */
public enum MsnConnectionType {
}
