package messenger.core.addressbook.soap;

public class StorageGetProfile extends StorageSoapAction {

	final private static String SOAP_ACTION = "http://www.msn.com/webservices/storage/2008/GetProfile";
	
	final private String ownerCID;
	
	public StorageGetProfile(String ticketToken, String ownerCID)
	{
		super(ticketToken, StorageSoapAction.SCENARIO_INITIAL, null);
		this.ownerCID = ownerCID;
	}

	@Override
	public String getBody() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<GetProfile xmlns=\"http://www.msn.com/webservices/storage/2008\">\r\n");
		sb.append("<profileHandle>\r\n");
		sb.append("<Alias>\r\n");
		sb.append("<Name>" + ownerCID + "</Name>\r\n");
		sb.append("<NameSpace>MyCidStuff</NameSpace>\r\n");
		sb.append("</Alias>\r\n");
		sb.append("<RelationshipName>MyProfile</RelationshipName>\r\n");
		sb.append("</profileHandle>\r\n");
		sb.append("<profileAttributes>\r\n");
		sb.append("<ResourceID>true</ResourceID>\r\n");
		sb.append("<DateModified>true</DateModified>\r\n");
		sb.append("<ExpressionProfileAttributes>\r\n");
		sb.append("<ResourceID>true</ResourceID>\r\n");
		sb.append("<DateModified>true</DateModified>\r\n");
		sb.append("<DisplayName>true</DisplayName>\r\n");
		sb.append("<DisplayNameLastModified>true</DisplayNameLastModified>\r\n");
		sb.append("<PersonalStatus>true</PersonalStatus>\r\n");
		sb.append("<PersonalStatusLastModified>true</PersonalStatusLastModified>\r\n");
		sb.append("<StaticUserTilePublicURL>true</StaticUserTilePublicURL>\r\n");
		sb.append("<Photo>true</Photo>\r\n");
		sb.append("<Flags>true</Flags>\r\n");
		sb.append("</ExpressionProfileAttributes>\r\n");
		sb.append("</profileAttributes>\r\n");
		sb.append("</GetProfile>\r\n");
		
		return sb.toString();
	}

	@Override
	public String getSoapAction() {
		return SOAP_ACTION;
	}

	@Override
	public String getSoapAddress() {
		return "https://storage.msn.com/storageservice/SchematizedStore.asmx";
	}

}
