package messenger.core.addressbook.soap;

/**
 * Represents an Address Book FindAll SOAP action.
 */
public class ABFindAll extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABFindAll";

    /**
     * The cache date.
     */
    private final String cacheDate;

    /**
     * Initializes a new instance of the ABFindAll class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param cacheDate The cache date.
     */
    public ABFindAll(final String ticketToken, final String cacheKey, final String cacheDate) {
        // Sent under the Initial partner scenario, shared by all three find actions.
        super(ticketToken, ABSoapAction.INITIAL, cacheKey);
        this.cacheDate = cacheDate;
    }

    /**
     * A non-null cache date asks only for changes since that date. A null date asks for
     * everything, using a fixed earliest lastChange value.
     */
    @Override
    public String getBody() {
        final StringBuilder sb = new StringBuilder();

        /* ABFindAll properties */
        sb.append("<ABFindAll xmlns=\"http://www.msn.com/webservices/AddressBook\">");
        sb.append("<abId>00000000-0000-0000-0000-000000000000</abId>");
        sb.append("<abView>Full</abView>");

        if (null != this.cacheDate) {

            sb.append("<deltasOnly>true</deltasOnly>");
            // The cache date is inserted verbatim and must already be in the service's timestamp
            // format.
            sb.append("<lastChange>" + this.cacheDate + "</lastChange>");

        } else {

            // The trailing \r\n is part of the sent body.
            sb.append("<deltasOnly>false</deltasOnly>\r\n");
            sb.append("<lastChange>0001-01-01T00:00:00.0000000-08:00</lastChange>");
        }

        /* ABFindAll properties */
        sb.append("</ABFindAll>");
        return sb.toString();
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
