package messenger.core.addressbook.soap;

import messenger.core.util.StringUtils;

/**
 * SOAP Action to update the stored display name and personal status
 */
public class StorageUpdateProfile extends StorageSoapAction {

	final private static String SOAP_ACTION = "http://www.msn.com/webservices/storage/2008/UpdateProfile";

	final private String resourceID;

	final private String displayName;

	final private String personalMessage;

	public StorageUpdateProfile(String ticketToken, String affinityCacheHeader, String displayName,
											String personalMessage, String resourceID) {
		super(ticketToken, StorageSoapAction.SCENARIO_ROAMING_IDENTITY_CHANGED, affinityCacheHeader);
		this.resourceID = resourceID;

		this.displayName = displayName != null ? StringUtils.xmlEscaping(displayName) : "";
		this.personalMessage = personalMessage != null ? StringUtils.xmlEscaping(personalMessage) : "";
	}

	
	@Override
	public String getBody() {
		String ridBody = "<ResourceID>" + resourceID + "</ResourceID>";
		String dispBody = "<DisplayName>" + displayName + "</DisplayName>";
		String perBody = "<PersonalStatus>" + personalMessage + "</PersonalStatus>";
		StringBuilder sb = new StringBuilder();
		sb.append("<UpdateProfile xmlns=\"http://www.msn.com/webservices/storage/2008\">");
		sb.append("<profile>");
		sb.append(ridBody);
		sb.append("<ExpressionProfile><FreeText>Update</FreeText>");
		sb.append(dispBody);
		sb.append(perBody);
		sb.append("<Flags>0</Flags></ExpressionProfile></profile></UpdateProfile>");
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
