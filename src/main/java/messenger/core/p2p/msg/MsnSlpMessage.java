/*
 * Holds an MSNSLP message as a start line plus header and body properties, with setters for the
 * fields that invites and answers use. parseSlpData splits received text into those parts and
 * picks the response or request subclass. getBytes writes the parts back and recomputes
 * Content-Length on every call.
 */
package messenger.core.p2p.msg;

import messenger.core.addressbook.MsnUser;
import messenger.core.util.GUID;
import messenger.core.util.StringHolder;
import messenger.core.util.StringUtils;

/**
 * MSNSLP text message: a start line, "Key: Value" header lines, a blank line, "Key: Value" body
 * lines, a blank line and a trailing NUL. Content-Length counts the body bytes with the NUL.
 */
public abstract class MsnSlpMessage {

	protected String startLine;
	protected StringHolder headers = new StringHolder();
	protected StringHolder bodys = new StringHolder();

	public static MsnSlpMessage parseSlpData(byte[] data) {
		return parseSlpData(StringUtils.getString(data));
	}

	/**
	 * A start line beginning with MSNSLP/1.0 gives a response, anything else a request.
	 */
	public static MsnSlpMessage parseSlpData(String data) {
		// Everything from the first NUL on is dropped, so the terminator and any bytes after it
		// are not parsed.
		int end = data.indexOf('\0');
		if (end >= 0)
			data = data.substring(0, end);
		int split = data.indexOf("\r\n\r\n");
		// Without a blank line the whole text is the head, and the body stays empty.
		String head = (split >= 0) ? data.substring(0, split) : data;
		int lineEnd = head.indexOf("\r\n");
		String firstLine = (lineEnd >= 0) ? head.substring(0, lineEnd) : head;

		String[] tokens = firstLine.split(" ");
		MsnSlpMessage message;
		// For example, "MSNSLP/1.0 200 OK" gives a response and "INVITE MSNMSGR:x MSNSLP/1.0"
		// gives a request.
		if ("MSNSLP/1.0".equals(tokens[0]))
			message = new MsnSlpResponse(tokens);
		else
			message = new MsnSlpRequest(tokens);

		message.startLine = firstLine;
		if (lineEnd >= 0)
			message.headers.addProperties(head.substring(lineEnd + 2));
		if (split >= 0)
			message.bodys.addProperties(data.substring(split + 4));
		return message;
	}

	public abstract boolean isRequest();

	public void setTo(MsnUser user, GUID guid) {
		headers.setProperty("To", address(user, guid));
	}

	public void setFrom(MsnUser user, GUID guid) {
		headers.setProperty("From", address(user, guid));
	}

	private static String address(MsnUser user, GUID guid) {
		// User id x with a GUID gives "<msnmsgr:x;{guid}>"; without a GUID the ";{...}" part is
		// left out.
		return "<msnmsgr:" + user.getId() + ((guid != null) ? ";{" + guid + "}" : "") + ">";
	}

	public void setBranch(GUID branch) {
		headers.setProperty("Via", "MSNSLP/1.0/TLP ;branch={" + branch + "}");
	}

	public GUID getBranch() {
		String via = headers.getProperty("Via");
		// Returns null when Via is missing, has no '{', or has its first '}' before the '{'.
		if (via == null || via.indexOf('{') < 0 || via.indexOf('}') < via.indexOf('{'))
			return null;
		return GUID.parseGUID(via.substring(via.indexOf('{') + 1, via.indexOf('}')));
	}

	public void setCSeq(int cseq) {
		headers.setProperty("CSeq", String.valueOf(cseq));
	}

	public int getCSeq() {
		String cseq = headers.getProperty("CSeq");
		try {
			// A missing header (null) or a non-number ends in the catch and gives 0.
			return Integer.parseInt(cseq.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setCallId(String callId) {
		headers.setProperty("Call-ID", callId);
	}

	public String getCallId() {
		return headers.getProperty("Call-ID");
	}

	public void setMaxForwards(int maxForwards) {
		headers.setProperty("Max-Forwards", String.valueOf(maxForwards));
	}

	public void setContentType(String contentType) {
		headers.setProperty("Content-Type", contentType);
	}

	public String getContentType() {
		return headers.getProperty("Content-Type");
	}

	public void setBodyValue(String key, String value) {
		bodys.setProperty(key, value);
	}

	public void setBodyValue(String key, long value) {
		bodys.setProperty(key, String.valueOf(value));
	}

	public String getBodyValue(String key) {
		return bodys.getProperty(key);
	}

	public byte[] getBytes() {
		// The body lines end with the blank line. Content-Length adds one byte for the trailing
		// NUL, so a 40-byte body gives 41.
		String body = bodys.toString() + "\r\n";
		headers.setProperty("Content-Length", String.valueOf(StringUtils.getBytes(body).length + 1));
		return StringUtils.getBytes(startLine + "\r\n" + headers.toString() + "\r\n" + body + "\0");
	}
}
