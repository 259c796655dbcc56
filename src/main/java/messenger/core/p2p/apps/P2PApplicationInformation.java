/*
 * Registration record tying a P2PApplication subclass to its parsed EUF GUID and the app IDs it
 * accepts. supportsAppId is a plain list lookup; for example, a list holding 2 matches only appId
 * 2.
 */
package messenger.core.p2p.apps;

import java.util.List;

import messenger.core.util.GUID;

public class P2PApplicationInformation {

	private final Class<? extends P2PApplication> applicationClass;
	private final GUID eufGuid;
	private final List<Integer> appIds;
	
	public P2PApplicationInformation(Class<? extends P2PApplication> applicationClass, String guid, List<Integer> supportedAppIds) {
		this.applicationClass = applicationClass;
		this.eufGuid = GUID.parseGUID(guid);
		this.appIds = supportedAppIds;
	}
	
	public Class<? extends P2PApplication> getApplicationClass() {
		return applicationClass;
	}
	
	public GUID getEufGuid() {
		return eufGuid;
	}
	
	public boolean supportsAppId(int appId) {
		return appIds.contains(appId);
	}
}
