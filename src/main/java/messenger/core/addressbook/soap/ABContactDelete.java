package messenger.core.addressbook.soap;

/**
 * Represents an Address Book ContactDelete SOAP action.
 */
public class ABContactDelete extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABContactDelete";

    /**
     * The contact ID.
     */
    private final String contactID;

    /**
     * Initializes a new instance of the ABContactDelete class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param contactID The contact ID.
     */
    public ABContactDelete(final String ticketToken, final String cacheKey, final String contactID) {
        // Sent under the Timer partner scenario, like the other edits to existing contacts and
        // groups.
        super(ticketToken, ABSoapAction.TIMER, cacheKey);
        this.contactID = contactID;
    }

    /**
     * The contact ID goes into the body verbatim, so it must already be valid element text.
     */
    @Override
    public String getBody() {
        // Add the contact ID tag
        final String contactIdNode = "<contactId>" + this.contactID + "</contactId>";

        // Return the contact delete with the parameters
        return "<ABContactDelete xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            "<abId>00000000-0000-0000-0000-000000000000</abId>" +
            "<contacts>" +
                "<Contact>" +
                   contactIdNode +
                "</Contact>" +
            "</contacts>" +
        "</ABContactDelete>";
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
