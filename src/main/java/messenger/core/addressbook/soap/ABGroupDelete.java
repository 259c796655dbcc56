package messenger.core.addressbook.soap;

/**
 * Represents an Address Book GroupDelete SOAP action.
 */
public class ABGroupDelete extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABGroupDelete";

    /**
     * The group ID.
     */
    private final String groupID;

    /**
     * Initializes a new instance of the ABGroupDelete class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param groupID The group ID.
     */
    public ABGroupDelete(final String ticketToken, final String cacheKey, final String groupID) {
        // Sent under the Timer partner scenario.
        super(ticketToken, ABSoapAction.TIMER, cacheKey);
        this.groupID = groupID;
    }

    /**
     * The group ID is inserted verbatim and must already be valid element text. Exactly one group
     * is named per request.
     */
    @Override
    public String getBody() {
        // Add the group ID tag
        final String groupIDNode = "<guid>" + this.groupID + "</guid>";

        // Return the group delete with the parameters
        return "<ABGroupDelete xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            "<abId>00000000-0000-0000-0000-000000000000</abId>" +
            "<groupFilter>" +
                "<groupIds>" + groupIDNode + "</groupIds>" +
            "</groupFilter>" +
        "</ABGroupDelete>";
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
