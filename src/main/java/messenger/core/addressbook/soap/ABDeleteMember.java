package messenger.core.addressbook.soap;

import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;

/**
 * Represents an Address Book DeleteMember SOAP action.
 */
public class ABDeleteMember extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/DeleteMember";

    /**
     * The member ID.
     */
    private final String memberId;

    /**
     * The member type.
     */
    private final Member.MemberType memberType;

    /**
     * The role list.
     */
    private final MembersRole list;

    /**
     * Initializes a new instance of the ABDeleteMember class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param memberId The member ID.
     * @param memberType The member type.
     * @param list The list role.
     */
    public ABDeleteMember(final String ticketToken, final String cacheKey, final String memberId, final Member.MemberType memberType, final MembersRole list) {
        // Sent under the BlockUnblock partner scenario, the same as ABAddMember.
        super(ticketToken, BLOCK_UNBLOCK, cacheKey);
        this.memberId = memberId;
        this.memberType = memberType;
        this.list = list;
    }

    /**
     * Mirrors ABAddMember. The HI role maps to IMAvailability and all other roles to Messenger. A
     * null list throws before any output. An unknown or null member type leaves the Membership
     * without Members.
     */
    @Override
    public String getBody() {
        final StringBuilder sb = new StringBuilder();

        // DeleteMember properties
        sb.append("<DeleteMember xmlns=\"http://www.msn.com/webservices/AddressBook\">");

        // Service Handle
        sb.append("<serviceHandle><Id>0</Id><Type>" + (list.equals(MembersRole.HI) ? "IMAvailability" : "Messenger") + "</Type><ForeignId></ForeignId></serviceHandle>");

        // Membership
        sb.append("<memberships><Membership>");
        // Unlike ABAddMember, each member below writes its State after the identifier element
        // rather than before it. Keep each class's order as it is when editing.
        sb.append("<MemberRole>" + this.list.getListName() + "</MemberRole>");

        // Member type
        if (Member.MemberType.PassportMember == this.memberType) {

            // Begin member type list
            sb.append("<Members><Member xsi:type=\"PassportMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Base member type
            sb.append("<Type>Passport</Type>");

            // The passport name
            sb.append("<PassportName>" + escapeXml(this.memberId) + "</PassportName>");

            // Invite state
            sb.append("<State>Accepted</State></Member></Members>");

        } else if (Member.MemberType.EmailMember == this.memberType) {

            // Begin member type list
            sb.append("<Members><Member xsi:type=\"EmailMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Base member type
            sb.append("<Type>Email</Type>");

            // The e-mail address
            sb.append("<Email>" + escapeXml(this.memberId) + "</Email>");

            // Invite state
            sb.append("<State>Accepted</State></Member></Members>");

        } else if (Member.MemberType.PhoneMember == this.memberType) {

            // Begin member type list
            sb.append("<Members><Member xsi:type=\"PhoneMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Base member type
            sb.append("<Type>Phone</Type>");

            // The phone number
            sb.append("<PhoneNumber>" + escapeXml(this.memberId) + "</PhoneNumber>");

            // Invite state
            sb.append("<State>Accepted</State></Member></Members>");
        }

        // Membership
        sb.append("</Membership></memberships>");

        // DeleteMember properties
        sb.append("</DeleteMember>");
        return sb.toString();
    }

    /**
     * Escapes the five XML special characters in member IDs; "x'y" becomes "x&apos;y". Null stays
     * null and is written as "null".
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
        // Membership removal goes to the sharing service endpoint.
        return "https://local-bay.contacts.msn.com/abservice/SharingService.asmx";
    }
}
