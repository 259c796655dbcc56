package messenger.core.addressbook.soap;

/**
 * Represents an Address Book ManageWLConnection SOAP action answering an invite.
 */
public class ABInviteResponse extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ManageWLConnection";

    /**
     * The contact GUID.
     */
    private final String contactGUID;

    /**
     * Initializes a new instance of the ABInviteResponse class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param contactGUID The contact GUID.
     */
    public ABInviteResponse(final String ticketToken, final String cacheKey, final String contactGUID) {
        // Uses its own partner scenario string instead of one of the shared constants.
        super(ticketToken, "InviteResponse", cacheKey);
        this.contactGUID = contactGUID;
    }

    @Override
    public String getBody() {
        // The contact GUID is inserted verbatim and must already be valid element text.
        final String contactIdNode = "<contactId>" + this.contactGUID + "</contactId>";

        // Only the contact ID varies. The connection, presence, action and relationshipType values
        // are the same for every response.
        return "<ManageWLConnection xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            contactIdNode +
            "<connection>true</connection>" +
            "<presence>true</presence>" +
            "<action>1</action>" +
            "<relationshipType>3</relationshipType>" +
        "</ManageWLConnection>";
    }

    @Override
    public String getSoapAction() {
        return SOAP_ACTION;
    }

    @Override
    public String getSoapAddress() {
        return "https://local-bay.contacts.msn.com/abservice/abservice.asmx";
    }
}
