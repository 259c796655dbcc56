/*
 * Holds the owner's private data for one endpoint, identified by the GUID passed to the parent
 * class, through plain setters and getters.
 */
package messenger.core.addressbook.owner;

import messenger.core.addressbook.MsnUserEndpoint;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.util.GUID;

/**
 * One of the owner's own endpoints, with the private data (PD) the server reports for it: machine
 * name, client type, idle flag and status.
 */
public class MsnPrivateEndpointData extends MsnUserEndpoint {

	/**
	 * The machine name reported for the endpoint.
	 */
	private String name;
	/**
	 * The client type number, kept exactly as it was reported.
	 */
	private int clientType;
	private boolean idle;
	private MsnUserStatus status;

	public MsnPrivateEndpointData(GUID guid) {
		super(guid);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public void setIdle(boolean idle) {
		this.idle = idle;
	}

	/**
	 * @param status may be null when the reported state is unknown
	 */
	public void setStatus(MsnUserStatus status) {
		this.status = status;
	}
}
