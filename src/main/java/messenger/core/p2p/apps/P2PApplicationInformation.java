package messenger.core.p2p.apps;

import java.util.List;

import messenger.core.util.GUID;

public class P2PApplicationInformation {

	private final Class<? extends P2PApplication> app;
	private final GUID eufGuid;
	private final List<Integer> apps;
	
	public P2PApplicationInformation(Class<? extends P2PApplication> app, String guid, List<Integer> supportedApps) {
		this.app = app;
		this.eufGuid = GUID.parseGUID(guid);
		this.apps = supportedApps;
	}
	
	public Class<? extends P2PApplication> getApplicationClass() {
		return app;
	}
	
	public GUID getEufGuid() {
		return eufGuid;
	}
	
	public boolean supportsAppId(int appId) {
		return apps.contains(appId);
	}
}
