package messenger.core.addressbook.soap;

/**
 * Represents an Address Book GroupAdd SOAP action.
 */
public class ABGroupAdd extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/ABGroupAdd";

    /**
     * The group name.
     */
    private final String groupName;

    /**
     * Initializes a new instance of the ABGroupAdd class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param groupName The group name.
     */
    public ABGroupAdd(final String ticketToken, final String cacheKey, final String groupName) {
        // Sent under GroupSave, the only action here that uses that scenario.
        super(ticketToken, ABSoapAction.GROUP_SAVE, cacheKey);
        this.groupName = groupName;
    }

    /**
     * Only the group name varies. It is escaped, and a null becomes the text "null". The group
     * type, messenger flag, display annotation and rename option are the same for every group
     * created.
     */
    @Override
    public String getBody() {
        // Add the group name tag
        final String groupNameNode = "<name>" + escapeXml(this.groupName) + "</name>";

        // Return the group add with the parameters
        return"<ABGroupAdd xmlns=\"http://www.msn.com/webservices/AddressBook\">" +
            "<abId>00000000-0000-0000-0000-000000000000</abId>" +
            "<groupAddOptions>" +
                "<fRenameOnMsgrConflict>false</fRenameOnMsgrConflict>" +
            "</groupAddOptions>" +
            "<groupInfo>" +
                "<GroupInfo>" +
                    groupNameNode +
                    "<groupType>C8529CE2-6EAD-434d-881F-341E17DB3FF8</groupType>" +
                    "<fMessenger>false</fMessenger>" +
                    "<annotations>" +
                        "<Annotation>" +
                            "<Name>MSN.IM.Display</Name>" +
                            "<Value>1</Value>" +
                        "</Annotation>" +
                    "</annotations>" +
                "</GroupInfo>" +
            "</groupInfo>" +
        "</ABGroupAdd>";
    }

    /**
     * Escapes the five XML special characters, so "A&B" becomes "A&amp;B". Null stays null.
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
        // Group creation uses the address book endpoint.
        return "https://local-bay.contacts.msn.com/abservice/abservice.asmx";
    }
}
