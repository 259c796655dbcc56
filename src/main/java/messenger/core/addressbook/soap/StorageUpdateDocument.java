package messenger.core.addressbook.soap;

import android.util.Base64;

public class StorageUpdateDocument extends StorageSoapAction {

	final private static String SOAP_ACTION = "http://www.msn.com/webservices/storage/2008/UpdateDocument";

	final private String resourceID;

	final private String mimeType;

	final private byte[] picture;

	public StorageUpdateDocument(String ticketToken, String affinityCacheHeader, String resourceID, String mimeType, byte[] picture) {
		super(ticketToken, StorageSoapAction.SCENARIO_ROAMING_IDENTITY_CHANGED, affinityCacheHeader);
		
		this.resourceID = resourceID;
		this.mimeType = mimeType;
		this.picture = picture;
	}

	@Override
	public String getBody() {
		String resID = "<ResourceID>" + resourceID + "</ResourceID>";
		String mType = "<MimeType>" + mimeType + "</MimeType>";
		String pic = "<Data>" + Base64.encodeToString(picture, Base64.NO_WRAP) + "</Data>";
		StringBuilder sb = new StringBuilder();
		sb.append("<UpdateDocument xmlns=\"http://www.msn.com/webservices/storage/2008\">");
		sb.append("<document xsi:type=\"Photo\">");
		sb.append(resID);
		sb.append("<DocumentStreams><DocumentStream xsi:type=\"PhotoStream\"><DocumentStreamType>UserTileStatic</DocumentStreamType>");
		sb.append(mType);
		sb.append(pic);
		sb.append("<DataSize>0</DataSize></DocumentStream></DocumentStreams></document></UpdateDocument>");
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
