package messenger.core.addressbook.soap;

/**
 * Represents an Address Book FindContactsPaged SOAP action.
 */
public class ABFindContactsPaged extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABFindContactsPaged";

    /**
     * The cache date.
     */
    private final String cacheDate;

    /**
     * Initializes a new instance of the ABFindContactsPaged class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param cacheDate The cache date.
     */
    public ABFindContactsPaged(final String ticketToken, final String cacheKey, final String cacheDate) {
        // Sent under the Initial partner scenario.
        super(ticketToken, ABSoapAction.INITIAL, cacheKey);
        this.cacheDate = cacheDate;
    }

    @Override
    public String getBody() {
        final StringBuilder sb = new StringBuilder();

        /* ABFindContactsPaged properties */
        sb.append("<ABFindContactsPaged xmlns=\"http://www.msn.com/webservices/AddressBook\">");

        /* Page context */
        sb.append("<pageContext>");
        // Asks for at most 1500 contacts per page, read forward.
        sb.append("<PageSize>1500</PageSize>");
        sb.append("<Direction>Forward</Direction>");
        sb.append("</pageContext>");

        /* Filter options */
        sb.append("<filterOptions>");
        // In delta mode the cache date goes into LastChanged verbatim. In full mode LastChanged is
        // left out entirely, whereas ABFindAll always sends a lastChange.
        if (null != this.cacheDate) {
            sb.append("<DeltasOnly>true</DeltasOnly>");
            sb.append("<LastChanged>" + this.cacheDate + "</LastChanged>");
        } else {
            // The trailing \r\n is part of the sent body.
            sb.append("<DeltasOnly>false</DeltasOnly>\r\n");
        }
        sb.append("<ContactFilter>");
        // Hidden and shell contacts are requested in both modes.
        sb.append("<IncludeHiddenContacts>true</IncludeHiddenContacts>");
        sb.append("<IncludeShellContacts>true</IncludeShellContacts>");
        sb.append("</ContactFilter>");
        sb.append("</filterOptions>");

        /* ABFindContactsPaged properties */
        sb.append("<abView>MessengerClient8</abView>");
        sb.append("<extendedContent>AB AllGroups CircleResult</extendedContent>");
        sb.append("</ABFindContactsPaged>");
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
