/*
 * Builds a SOAP 1.1 envelope string around a header and body that subclasses supply, and carries a
 * redirect URL that callers set and read back. getRequest calls getHeader and getBody once each
 * per call, so any work they do is repeated on every request built.
 */
package messenger.core.soap;

/**
 * A SOAP request built from a header and a body that subclasses supply. Both are put into the
 * envelope verbatim, so subclasses escape what they need.
 */
public abstract class SoapAction implements SoapMessage {

	/**
	 * Null until setRedirectUrl is called; getRequest never reads it.
	 */
	private String redirectUrl;

	public abstract String getHeader();

	public abstract String getBody();

	/**
	 * The envelope uses the soap prefix and declares xsi and xsd, which some bodies use.
	 */
	public String getRequest() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		sb.append("<soap:Header>").append(getHeader()).append("</soap:Header>");
		sb.append("<soap:Body>").append(getBody()).append("</soap:Body>");
		sb.append("</soap:Envelope>");
		return sb.toString();
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
