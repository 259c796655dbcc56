package messenger.core.addressbook.soap;

/**
 * Represents an Address Book ContactUpdate SOAP action.
 */
public class ABContactUpdate extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABContactUpdate";

    /**
     * The contact ID.
     */
    private final String contactID;

    /**
     * The friendly name.
     */
    private final String friendlyName;

    /**
     * Initializes a new instance of the ABContactUpdate class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param contactID The contact ID.
     * @param friendlyName The friendly name.
     */
    public ABContactUpdate(final String ticketToken, final String cacheKey, final String contactID, final String friendlyName) {
        // Sent under the Timer partner scenario.
        super(ticketToken, ABSoapAction.TIMER, cacheKey);
        this.contactID = contactID;
        this.friendlyName = friendlyName;
    }

    /**
     * Both the contact ID and the nickname are escaped, and a null becomes the text "null". The
     * nickname is sent as an annotation. propertiesChanged lists only Annotation, which matches
     * the single annotation carried in contactInfo.
     */
    @Override
    public String getBody() {
        // Add the contact ID tag
        final String contactIdNode = "<contactId>" + escapeXml(this.contactID) + "</contactId>";

        // Add the value tag (contains friendly name)
        final String valueNode = "<Value>" + escapeXml(this.friendlyName) + "</Value>";

        // Return the contact update
        return "<ABContactUpdate xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
           "<abId>00000000-0000-0000-0000-000000000000</abId>" +
           "<contacts>" +
               "<Contact xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
                   contactIdNode +
                   "<contactInfo>" +
                       "<annotations>" +
                           "<Annotation><Name>AB.NickName</Name>" + valueNode + "</Annotation>" +
                       "</annotations>" +
                   "</contactInfo>" +
                   "<propertiesChanged>Annotation</propertiesChanged>" +
               "</Contact>" +
           "</contacts>" +
        "</ABContactUpdate>";
    }

    /**
     * Escapes the five XML special characters, so "<b>" becomes "&lt;b&gt;". Null stays null.
     */
    private static String escapeXml(final String value) {
        if (null == value) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getSoapAction() {
        return SOAP_ACTION;
    }

    @Override
    public String getSoapAddress() {
        // Contact edits use the address book endpoint.
        return "https://local-bay.contacts.msn.com/abservice/abservice.asmx";
    }
}
