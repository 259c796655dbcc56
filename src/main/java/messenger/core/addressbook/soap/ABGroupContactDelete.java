package messenger.core.addressbook.soap;

/**
 * Represents an Address Book GroupContactDelete SOAP action.
 */
public class ABGroupContactDelete extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABGroupContactDelete";

    /**
     * The contact ID.
     */
    private final String contactID;

    /**
     * The group ID.
     */
    private final String groupID;

    /**
     * Initializes a new instance of the ABGroupContactDelete class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param contactID The contact ID.
     * @param groupID The group ID.
     */
    public ABGroupContactDelete(final String ticketToken, final String cacheKey, final String contactID, final String groupID) {
        // Sent under the Timer partner scenario.
        super(ticketToken, ABSoapAction.TIMER, cacheKey);
        this.contactID = contactID;
        this.groupID = groupID;
    }

    /**
     * Both IDs are inserted verbatim and must already be valid element text. Here the contacts
     * come before the group filter, the reverse of ABGroupContactAdd.
     */
    @Override
    public String getBody() {
        // Add the contact ID tag
        final String contactIDNode = "<contactId>" + this.contactID + "</contactId>";

        // Add the group ID tag
        final String groupIDNode = "<guid>" + this.groupID + "</guid>";

        // Return the contact delete with the parameters
        return "<ABGroupContactDelete xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            "<abId>00000000-0000-0000-0000-000000000000</abId>" +
            "<contacts>" +
                "<Contact>" +
                    contactIDNode +
                "</Contact>" +
            "</contacts>" +
            "<groupFilter>" +
                "<groupIds>" + groupIDNode + "</groupIds>" +
            "</groupFilter>" +
        "</ABGroupContactDelete>";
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
