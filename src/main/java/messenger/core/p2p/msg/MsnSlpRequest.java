/*
 * Builds and parses SLP requests for the INVITE and BYE methods. The five-argument constructor
 * assembles the outgoing start line, then fills To, From and a fresh branch through the
 * MsnSlpMessage setters. The token constructor only recovers the method from a parsed start line.
 * Headers and bodies come straight from the base-class fields.
 */
package messenger.core.p2p.msg;

import messenger.core.addressbook.MsnUser;
import messenger.core.util.GUID;
import messenger.core.util.StringHolder;

public class MsnSlpRequest extends MsnSlpMessage{

	public static final String METHOD_INVITE = "INVITE";
	public static final String METHOD_BYE = "BYE";

	public enum Method{ INVITE, BYE }

	private static final String MSN = "MSNMSGR";

	/**
	 * Default 1.0. The start line built below writes MSNSLP/1.0 literally and never reads these
	 * fields.
	 */
	private int majorVersion = 1;
	private int minorVersion = 0;

	private Method method;

	public MsnSlpRequest(Method method, MsnUser from, GUID fromGuid, MsnUser to, GUID toGuid){
		this.method = method;
		// Returns with only the method set when either user is null, so startLine, To, From and
		// branch stay unset.
		if(from == null || to == null)
			return;

		// With a toGuid the start line reads like "INVITE MSNMSGR:<id>;{<guid>} MSNSLP/1.0", and
		// without one like "INVITE MSNMSGR:<id> MSNSLP/1.0". Any method other than INVITE,
		// including null, writes BYE.
		if(toGuid != null){
			startLine = ((method == Method.INVITE) ? METHOD_INVITE : METHOD_BYE) +
					" "+ MSN + ":" + to.getId() + ";"+"{" + toGuid.toString() +"}" + " " + "MSNSLP/1.0";
		}else{
			startLine = ((method == Method.INVITE) ? METHOD_INVITE : METHOD_BYE) +
					" "+ MSN + ":" + to.getId() +" "+ "MSNSLP/1.0";
		}

		setTo(to, toGuid);
		setFrom(from, fromGuid);
		// Each request built here gets its own random branch GUID.
		setBranch(GUID.createRandomGuid());
	}

	/**
	 * Only tokens[0] is read, and an empty array throws. Any token other than INVITE or BYE
	 * leaves the method null.
	 */
	public MsnSlpRequest(String[] tokens) {
		if(METHOD_INVITE.equals(tokens[0])){
			method = Method.INVITE;
		}else if(METHOD_BYE.equals(tokens[0])){
			method = Method.BYE;
		}
	}

	public Method getMethod(){
		return method;
	}

	public final int getMajorVersion() {
		return majorVersion;
	}

	public final void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;		
	}

	public final int getMinorVersion() {
		return minorVersion;
	}

	public final void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public final StringHolder getHeaders(){
		return headers;
	}

	public final StringHolder getBodys(){
		return bodys;
	}

	@Override
	public boolean isRequest() {
		return true;
	}

}
