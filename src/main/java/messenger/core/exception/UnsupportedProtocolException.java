/*
 * The message lists the offered versions as Arrays.toString formats them, for example "unsupported
 * protocol, requested [MSNP21]".
 */
package messenger.core.exception;

import java.util.Arrays;

import messenger.core.MsnProtocol;

/**
 * The server accepted none of the protocol versions the client offered.
 */
public class UnsupportedProtocolException extends MsnProtocolException {

	private static final long serialVersionUID = 1L;

	public UnsupportedProtocolException(MsnProtocol[] requested) {
		super("unsupported protocol, requested " + Arrays.toString(requested));
	}
}
