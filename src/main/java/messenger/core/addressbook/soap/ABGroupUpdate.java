package messenger.core.addressbook.soap;

/**
 * Represents an Address Book GroupUpdate SOAP action.
 */
public class ABGroupUpdate extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABGroupUpdate";

    /**
     * The group ID.
     */
    private final String groupId;

    /**
     * The group name.
     */
    private final String groupName;

    /**
     * Initializes a new instance of the ABGroupUpdate class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param groupId The group ID.
     * @param groupName The group name.
     */
    public ABGroupUpdate(final String ticketToken, final String cacheKey, final String groupId, final String groupName) {
        // Sent under the Timer partner scenario.
        super(ticketToken, ABSoapAction.TIMER, cacheKey);
        this.groupId = groupId;
        this.groupName = groupName;
    }

    /**
     * Both the group ID and the name are escaped, and a null becomes the text "null".
     * propertiesChanged lists only GroupName, which matches the single field carried in groupInfo.
     */
    @Override
    public String getBody() {
        // Add the group ID tag
        final String groupIdNode = "<groupId>" + escapeXml(this.groupId) + "</groupId>";

        // Add the group name tag
        final String groupNameNode = "<name>" + escapeXml(this.groupName) + "</name>";

        // Return the group update
        return "<ABGroupUpdate xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
           "<abId>00000000-0000-0000-0000-000000000000</abId>" +
           "<groups>" +
               "<Group>" +
                   groupIdNode +
                   "<groupInfo>" +
                      groupNameNode +
                   "</groupInfo>" +
                   "<propertiesChanged>GroupName</propertiesChanged>" +
               "</Group>" +
           "</groups>" +
        "</ABGroupUpdate>";
    }

    /**
     * Escapes the five XML special characters, so a name "x<y" becomes "x&lt;y". Null stays null.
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
