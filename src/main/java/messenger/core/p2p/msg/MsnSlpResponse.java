/*
 * Builds and parses SLP responses, keeping the status only as a numeric code that setStatus and
 * getStatus map to and from the Status enum. The outgoing constructor writes a start line such as
 * "MSNSLP/1.0 200 OK" and fills the addressing headers.
 */
package messenger.core.p2p.msg;

import messenger.core.addressbook.MsnUser;
import messenger.core.util.GUID;

public class MsnSlpResponse extends MsnSlpMessage{

	/**
	 * Holds 200, 500, 603, 0, or whatever number was parsed; any value other than the first three
	 * reads back as UNKNOWN.
	 */
	private int statusCode;

	public MsnSlpResponse(Status status, MsnUser from, GUID fromGuid, MsnUser to, GUID toGuid){
		setStatus(status);
		// The status code is already stored, but a null user leaves startLine and addressing
		// unset.
		if(from == null || to == null)
			return;

		// The name comes from getStatus, so UNKNOWN yields "MSNSLP/1.0 0 UNKNOWN".
		startLine = "MSNSLP/1.0"+" "+statusCode+" "+getStatus().name();

		setTo(to, toGuid);
		setFrom(from, fromGuid);
		setBranch(GUID.createRandomGuid());
	}

	/**
	 * statusCode stays 0 (UNKNOWN) unless the first token is MSNSLP/1.0. A non-numeric tokens[1]
	 * throws NumberFormatException.
	 */
	public MsnSlpResponse(String[] tokens) {
		if("MSNSLP/1.0".equals(tokens[0])){
			statusCode = Integer.parseInt(tokens[1]);
		}
	}

	public void setStatus(Status status){
		// A null status throws NullPointerException from this enum switch.
		switch (status) {
		case OK:
			statusCode = 200;
			break;
		case ERROR:
			statusCode = 500;
			break;
		case DECLINE:
			statusCode = 603;
			break;
		default:
			statusCode = 0;
			break;
		}
	}

	public Status getStatus(){
		Status s = Status.UNKNOWN;
		switch (statusCode) {
		case 200:
			s = Status.OK;
			break;
		case 500:
			s = Status.ERROR;
			break;
		case 603:
			s = Status.DECLINE;
			break;
		default:
			break;
		}
		return s;
	}
	@Override
	public boolean isRequest() {
		return false;
	}

	public enum Status { OK, ERROR, DECLINE, UNKNOWN }
}
