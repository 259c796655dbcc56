package messenger.core.addressbook.soap;

/**
 * Represents an Address Book ContactAdd SOAP action.
 */
public class ABContactAdd extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABContactAdd";

    /**
     * The contact passport name.
     */
    private final String passportName;

    /**
     * The contact display name.
     */
    private final String ownerDisplayName;

    /**
     * Initializes a new instance of the ABContactAdd class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param passportName The contact passport name.
     * @param ownerDisplayName The contact display name.
     */
    public ABContactAdd(final String ticketToken, final String cacheKey, final String passportName, final String ownerDisplayName) {
        // Sent under the ContactSave partner scenario.
        super(ticketToken, CONTACT_SAVE, cacheKey);
        this.passportName = passportName;
        this.ownerDisplayName = ownerDisplayName;
    }

    /**
     * Only the passport name and display name vary, and both are escaped. A null for either
     * appears as the text "null" inside its element. The contact type, messenger flag and allow
     * list option are the same for every request.
     */
    @Override
    public String getBody() {
        // Add the passport name tag
        final String passportNameNode = "<passportName>" + escapeXml(passportName) + "</passportName>";

        // Add the display name tag
        final String displayNameNode = "<DisplayName>" + escapeXml(ownerDisplayName) + "</DisplayName>";

        // Return the contact add with the parameters
        return "<ABContactAdd xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            "<abId>00000000-0000-0000-0000-000000000000</abId>" +
            "<contacts>" +
                "<Contact xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
                    "<contactInfo>" +
                        "<contactType>LivePending</contactType>" +
                        passportNameNode +
                        "<isMessengerUser>true</isMessengerUser>" +
                        "<MessengerMemberInfo>" + displayNameNode + "</MessengerMemberInfo>" +
                    "</contactInfo>" +
                "</Contact>" +
            "</contacts>" +
            "<options>" +
                "<EnableAllowListManagement>true</EnableAllowListManagement>" +
            "</options>" +
        "</ABContactAdd>";
    }

    /**
     * Each action class keeps its own private copy of this escaping, so a change here does not
     * reach the others. Null stays null.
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
        return "https://local-bay.contacts.msn.com/abservice/abservice.asmx";
    }
}
