package messenger.core.addressbook.soap;

/**
 * Represents an Address Book GroupContactAdd SOAP action.
 */
public class ABGroupContactAdd extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABGroupContactAdd";

    /**
     * The contact ID.
     */
    private final String contactID;

    /**
     * The group ID.
     */
    private final String groupID;

    /**
     * Initializes a new instance of the ABGroupContactAdd class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param contactID The contact ID.
     * @param groupID The group ID.
     */
    public ABGroupContactAdd(final String ticketToken, final String cacheKey, final String contactID, final String groupID) {
        // Sent under the Timer partner scenario.
        super(ticketToken, ABSoapAction.TIMER, cacheKey);
        this.contactID = contactID;
        this.groupID = groupID;
    }

    /**
     * Both IDs are inserted verbatim and must already be valid element text. Here the group filter
     * comes before the contacts, the reverse of ABGroupContactDelete, so keep each order when
     * editing.
     */
    @Override
    public String getBody() {
        // Add the group ID tag
        final String groupIdNode = "<guid>" + this.groupID + "</guid>";

        // Add the contact ID tag
        final String contactNode = "<contactId>" + this.contactID + "</contactId>";

        // Return the group contact add with the parameters
        return "<ABGroupContactAdd xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            "<abId>00000000-0000-0000-0000-000000000000</abId>" +
            "<groupFilter>" +
                "<groupIds>" + groupIdNode + "</groupIds>" +
            "</groupFilter>" +
            "<contacts>" +
                "<Contact>" +
                    contactNode +
                "</Contact>" +
            "</contacts>" +
        "</ABGroupContactAdd>";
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
