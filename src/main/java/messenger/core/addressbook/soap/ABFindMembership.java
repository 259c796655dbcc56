package messenger.core.addressbook.soap;

/**
 * Represents an Address Book FindMembership SOAP action.
 */
public class ABFindMembership extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/FindMembership";

    /**
     * The cache date.
     */
    private final String cacheDate;

    /**
     * Initializes a new instance of the ABFindMembership class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param cacheDate The cache date.
     */
    public ABFindMembership(final String ticketToken, final String cacheKey, final String cacheDate) {
        // Sent under the Initial partner scenario.
        super(ticketToken, ABSoapAction.INITIAL, cacheKey);
        this.cacheDate = cacheDate;
    }

    /**
     * Both bodies filter on the Messenger and IMAvailability service types, the same two types the
     * member actions choose between.
     */
    @Override
    public String getBody() {
        // Variable for storing the service filter, since it is used in both bodies
        final StringBuilder serviceFilter = new StringBuilder();
        serviceFilter.append("<serviceFilter><Types><ServiceType>Messenger</ServiceType><ServiceType>IMAvailability</ServiceType></Types></serviceFilter>");

        // Return the FindMembership body, with the parameters
        if (null == this.cacheDate) {

            // With no cache date, full membership is requested with expandMembership, and neither
            // View nor a delta flag is sent.
            return "<FindMembership xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
                serviceFilter.toString() +
                "<expandMembership>true</expandMembership>" +
            "</FindMembership>";
        }

        // With a cache date, only changes since that date are requested, and the date is inserted
        // verbatim.
        return "<FindMembership xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            serviceFilter.toString() +
            "<View>Full</View>" +
            "<deltasOnly>true</deltasOnly>" +
            "<lastChange>" + this.cacheDate + "</lastChange>" +
        "</FindMembership>";
    }

    @Override
    public String getSoapAction() {
        return SOAP_ACTION;
    }

    @Override
    public String getSoapAddress() {
        return "https://local-bay.contacts.msn.com/abservice/SharingService.asmx";
    }
}
