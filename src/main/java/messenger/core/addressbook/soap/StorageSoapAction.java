package messenger.core.addressbook.soap;

import messenger.core.soap.SoapAction;

public abstract class StorageSoapAction extends SoapAction {

	final protected static String SCENARIO_INITIAL = "Initial";
	final protected static String SCENARIO_ROAMING_IDENTITY_CHANGED = "RoamingIdentityChanged";
	
	final private String ticketToken;
	
	final private String scenario;
	
	final private String affinityCacheHeader;

	protected StorageSoapAction(String ticketToken, String scenario, String afinityCacheHeader) {
		this.ticketToken = ticketToken;
		this.scenario = scenario;
		
		this.affinityCacheHeader = afinityCacheHeader;
	}

	@Override
	public String getHeader() {
		StringBuilder sb = new StringBuilder();
		
		if(this.affinityCacheHeader != null)
		{
			sb.append("<AffinityCacheHeader xmlns=\"http://www.msn.com/webservices/storage/2008\">\r\n");
			sb.append("<CacheKey>" + affinityCacheHeader + "</CacheKey>\r\n");
			sb.append("</AffinityCacheHeader>\r\n");
		}
		sb.append("<StorageApplicationHeader xmlns=\"http://www.msn.com/webservices/storage/2008\">\r\n");
		sb.append("<ApplicationID>Messenger Client 9.0</ApplicationID>\r\n");
		sb.append("<Scenario>" + scenario + "</Scenario>\r\n");
		sb.append("</StorageApplicationHeader>\r\n");
		sb.append("<StorageUserHeader xmlns=\"http://www.msn.com/webservices/storage/2008\">\r\n");
		sb.append("<Puid>0</Puid>\r\n");
		sb.append("<TicketToken>" + ticketToken + "</TicketToken>\r\n");
		sb.append("</StorageUserHeader>\r\n");
		
		return sb.toString();
	}

}
