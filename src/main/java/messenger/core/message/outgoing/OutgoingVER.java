/*
 * Builds the VER line from the offered protocols in array order, always followed by CVR0, and
 * keeps the array for getSupportedProtocol.
 */
package messenger.core.message.outgoing;

import messenger.core.MsnProtocol;

/**
 * The first command on a connection: the protocol versions offered, e.g. "VER 1 MSNP21 CVR0".
 */
public class OutgoingVER extends MsnOutgoingMessage {

	private MsnProtocol[] supportedProtocol;

	public OutgoingVER() {
		setCommand("VER");
	}

	public void setSupportedProtocol(MsnProtocol[] supportedProtocol) {
		// Params are appended, so calling this twice repeats the list.
		this.supportedProtocol = supportedProtocol;
		for (MsnProtocol protocol : supportedProtocol) {
			addParam(protocol.toString());
		}
		addParam("CVR0");
	}

	public MsnProtocol[] getSupportedProtocol() {
		return supportedProtocol;
	}
}
