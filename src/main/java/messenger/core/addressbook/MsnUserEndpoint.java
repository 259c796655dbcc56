package messenger.core.addressbook;

import messenger.core.util.GUID;

/**
 * One endpoint of a user, keyed by GUID. It holds IM and PE capabilities separately, and either
 * may be null.
 */
public class MsnUserEndpoint {
	private final GUID guid;
	ClientCapabilities imCapabilities;
	ClientCapabilities peCapabilities;
	
	
	public MsnUserEndpoint(GUID guid) {
		this.guid = guid;
		this.imCapabilities = null;
		this.peCapabilities = null;
	}
	
	
	/**
	 * @param imCapabilities the imCapabilities to set
	 */
	public void setIMCapabilities(ClientCapabilities imCapabilities) {
		this.imCapabilities = imCapabilities;
	}


	/**
	 * @param peCapabilities the peCapabilities to set
	 */
	public void setPECapabilities(ClientCapabilities peCapabilities) {
		this.peCapabilities = peCapabilities;
	}


	/**
	 * @return the imCapabilities
	 */
	public ClientCapabilities getIMCapabilities() {
		return imCapabilities;
	}


	/**
	 * @return the peCapabilities
	 */
	public ClientCapabilities getPECapabilities() {
		return peCapabilities;
	}


	/**
	 * @return the guid
	 */
	public GUID getGUID() {
		return guid;
	}
	
	
	/**
	 * Check if the endpoint contains a Mobile capability
	 */
	public boolean containsMobileEndpoint() {
		boolean result = false;
		if (imCapabilities != null) {
			result |= imCapabilities.isSupportCapability(ClientCapabilities.Capabilities.MobileDevice);
			result |= imCapabilities.isSupportCapability(ClientCapabilities.Capabilities.MobileEnabled);
			result |= imCapabilities.isSupportCapability(ClientCapabilities.Capabilities.OnlineViaMobile);
		}
		return result;
	}
	
	/**
	 * Check if the endpoint contains a Web capability
	 */
	public boolean containsWebEndpoint() {
		boolean result = false;
		if (imCapabilities != null) {
			result |= imCapabilities.isSupportCapability(ClientCapabilities.Capabilities.OnlineViaWebIM);
		}
		return result;
	}
	
	
}
