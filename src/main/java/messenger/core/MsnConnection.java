/*
 * Reports the internal, external and remote IP and port of a connection, along with its connection
 * type.
 */
package messenger.core;

public interface MsnConnection {
	public int getInternalPort();
	public String getInternalIP();
	public int getExternalPort();
	public String getExternalIP();
	public int getRemotePort();
	public String getRemoteIP();
	public MsnConnectionType getConnectionType();
}
