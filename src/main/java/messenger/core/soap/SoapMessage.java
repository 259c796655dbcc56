/*
 * Describes a SOAP call: body, action header, address and a redirect override.
 */
package messenger.core.soap;

public interface SoapMessage {
	
	String getRequest();
	String getSoapAction();
	String getSoapAddress();
	String getRedirectUrl();
	
	void setRedirectUrl(String redirectUrl);

}
