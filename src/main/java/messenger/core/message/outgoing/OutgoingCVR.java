/*
 * Builds the CVR line with the fixed client description as params 0 to 6. The setters fill in the
 * user id as param 7 and the base64 hop header as param 8.
 */
package messenger.core.message.outgoing;

import messenger.core.util.StringUtils;

import android.util.Base64;

/**
 * The client version, sent after VER:
 * "CVR 2 0x0409 winnt 6.1 i386 MSNMSGR 15.4.3502.0922 MSNMSGR alice@example.com &lt;hops&gt;", where
 * the last token is the base64 of "Version: 1\r\nXfrCount: n\r\n".
 */
public class OutgoingCVR extends MsnOutgoingMessage {

	public OutgoingCVR() {
		setCommand("CVR");
		addParam("0x0409");
		addParam("winnt");
		addParam("6.1");
		addParam("i386");
		addParam("MSNMSGR");
		addParam("15.4.3502.0922");
		addParam("MSNMSGR");
	}

	public void setUserId(String userId) {
		setParam(7, userId);
	}

	public void setXfrHopCount(int xfrHopCount) {
		// For 2 hops this is "Version: 1\r\nXfrCount: 2\r\n". NO_WRAP keeps the base64 free of
		// line breaks, so it stays a single token.
		String hops = "Version: 1\r\nXfrCount: " + xfrHopCount + "\r\n";
		setParam(8, Base64.encodeToString(StringUtils.getBytes(hops), Base64.NO_WRAP));
	}
}
