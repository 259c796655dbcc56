package messenger.core.addressbook.soap;

import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;

/**
 * Represents an Address Book AddMember SOAP action.
 */
public class ABAddMember extends ABSoapAction {
    /**
     * SOAP_ACTION
     */
    private static final String SOAP_ACTION = "http://www.msn.com/webservices/AddressBook/AddMember";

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
     * Initializes a new instance of the ABAddMember class.
     * @param ticketToken The ticket token.
     * @param cacheKey The cache key.
     * @param memberId The member ID.
     * @param memberType The member type.
     * @param list The list role.
     */
    public ABAddMember(final String ticketToken, final String cacheKey, final String memberId, final Member.MemberType memberType, final MembersRole list) {
        // Sent under the BlockUnblock partner scenario, which the header writes into
        // PartnerScenario.
        super(ticketToken, BLOCK_UNBLOCK, cacheKey);
        this.memberId = memberId;
        this.memberType = memberType;
        this.list = list;
    }

    /**
     * The HI role gets the IMAvailability service handle and every other role gets Messenger. A
     * null list throws here before anything is appended.
     */
    @Override
    public String getBody() {
        final StringBuilder sb = new StringBuilder();

        /* AddMember properties */
        sb.append("<AddMember xmlns=\"http://www.msn.com/webservices/AddressBook\">");

        /* Service Handle */
        sb.append("<serviceHandle><Id>0</Id><Type>" + (list.equals(MembersRole.HI) ? "IMAvailability" : "Messenger") + "</Type><ForeignId></ForeignId></serviceHandle>");

        /* Membership */
        sb.append("<memberships><Membership>");
        // The role name from getListName goes into the body without escaping.
        sb.append("<MemberRole>" + list.getListName() + "</MemberRole>");

        // A member type other than these three, or null, yields a Membership with a role but no
        // Members element.
        if (Member.MemberType.PassportMember == this.memberType) {

            // Begin member type list
            sb.append("<Members><Member xsi:type=\"PassportMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Base member type
            sb.append("<Type>Passport</Type><State>Accepted</State>");

            // The passport name
            sb.append("<PassportName>" + escapeXml(this.memberId) + "</PassportName></Member></Members>");

        } else if (Member.MemberType.EmailMember == this.memberType) {

            // Begin member type list
            sb.append("<Members><Member xsi:type=\"EmailMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Base member type
            sb.append("<Type>Email</Type><State>Accepted</State>");

            // The e-mail address
            sb.append("<Email>" + escapeXml(this.memberId) + "</Email></Member></Members>");

        } else if (Member.MemberType.PhoneMember == this.memberType) {

            // Begin member type list
            sb.append("<Members><Member xsi:type=\"PhoneMember\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            // Base member type
            sb.append("<Type>Phone</Type><State>Accepted</State>");

            // The phone number
            sb.append("<PhoneNumber>" + escapeXml(this.memberId) + "</PhoneNumber></Member></Members>");
        }

        /* Membership */
        sb.append("</Membership></memberships>");

        /* AddMember properties */
        sb.append("</AddMember>");
        return sb.toString();
    }

    /**
     * Escapes the five XML special characters so a member ID cannot close or break its element;
     * "a&b" becomes "a&amp;b". Null comes back as null, and the concatenation then writes the text
     * "null".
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

    /**
     * Membership changes go to the sharing service endpoint, not the address book endpoint.
     */
    @Override
    public String getSoapAddress() {
        return "https://local-bay.contacts.msn.com/abservice/SharingService.asmx";
    }
}
