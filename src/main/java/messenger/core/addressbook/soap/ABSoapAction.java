package messenger.core.addressbook.soap;

import messenger.core.soap.SoapAction;

/**
 * Represents a SOAP action for the address book.
 */
public abstract class ABSoapAction extends SoapAction {
    /**
     * ABSoapAction Initial String
     */
    protected static final String INITIAL = "Initial";

    /**
     * ABSoapAction GroupSave String
     */
    protected static final String GROUP_SAVE = "GroupSave";

    /**
     * ABSoapAction ContactSave String
     */
    protected static final String CONTACT_SAVE = "ContactSave";

    /**
     * ABSoapAction Timer String
     */
    protected static final String TIMER = "Timer";

    /**
     * ABSoapAction BlockUnblock String
     */
    protected static final String BLOCK_UNBLOCK = "BlockUnblock";

    /**
     * The ticket token.
     */
    private final String ticketToken;

    /**
     * The partner scenario.
     */
    private final String partnerScenario;

    /**
     * The cache key.
     */
    private final String cacheKey;

    /**
     * Initializes a new instance of the ABSoapAction class.
     * @param ticketToken The ticket token.
     * @param partnerScenario The partner scenario.
     * @param cacheKey The cache key.
     */
    protected ABSoapAction(final String ticketToken, final String partnerScenario, final String cacheKey) {
        // None of the values is checked here. A null ticket token or partner scenario is later
        // written as the text "null".
        this.ticketToken = ticketToken;
        this.partnerScenario = partnerScenario;
        this.cacheKey = cacheKey;
    }

    /**
     * Writes the application header and then the auth header, both in the address book namespace.
     * The ApplicationId is the same for every action. PartnerScenario, CacheKey and TicketToken
     * are inserted without escaping.
     */
    @Override
    public String getHeader() {
        final StringBuilder sb = new StringBuilder();

        /* Application Header */
        sb.append("<ABApplicationHeader xmlns=\"http://www.msn.com/webservices/AddressBook\">");
        sb.append("<ApplicationId>3794391A-4816-4BAC-B34B-6EC7FB5046C6</ApplicationId>");
        sb.append("<IsMigration>false</IsMigration>");
        sb.append("<PartnerScenario>" + this.partnerScenario + "</PartnerScenario>");
        // A null cache key leaves the CacheKey element out rather than sending it empty.
        if (null != this.cacheKey) {
            sb.append("<CacheKey>" + this.cacheKey + "</CacheKey>");
        }
        sb.append("</ABApplicationHeader>");

        /* Auth Header */
        sb.append("<ABAuthHeader xmlns=\"http://www.msn.com/webservices/AddressBook\">");
        sb.append("<ManagedGroupRequest>false</ManagedGroupRequest>");
        // The ticket token is inserted verbatim, so it must already be valid element text.
        sb.append("<TicketToken>" + this.ticketToken + "</TicketToken>");
        sb.append("</ABAuthHeader>");
        return sb.toString();
    }
}
