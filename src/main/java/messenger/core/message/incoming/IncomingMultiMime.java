/*
 * Parses a chunked message made of routing, reliability and content header blocks followed by a
 * body, then resolves the From and To routing addresses to users known to the session.
 * messageReceived splits the payload with mimePattern, fills the three header holders and
 * contentData, and parses each address with sourcePattern into an id, a member type and an
 * endpoint GUID. It then looks up the owner or a contact for each side, creating a contact for an
 * unknown sender of certain member types. The getters return null until messageReceived has run on
 * a non-empty payload.
 */
package messenger.core.message.incoming;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.session.MsnSession;
import messenger.core.util.GUID;
import messenger.core.util.StringHolder;
import messenger.core.util.StringUtils;

/**
 *
 * Represents a MSNP MIME message with routing, reliability and content headers.
 * 
 */
public abstract class IncomingMultiMime extends MsnIncomingMessage {

    /**
     * Blocks are separated by blank lines (CRLF CRLF). The content header and body are optional,
     * so a payload with only routing and reliability blocks still matches, with groups 3 and 4
     * null. DOTALL lets a block span several lines.
     */
    private static final Pattern mimePattern = Pattern.compile(
            "(.+?)\\r\\n\\r\\n(.+?)\\r\\n\\r\\n(?:(.+?)\\r\\n\\r\\n(.*))?",
            Pattern.DOTALL);
    /**
     * Matches addresses of the form type:id or type:id;epid={guid}. Group 1 is the numeric member
     * type, group 2 the id and group 3 the endpoint GUID text.
     */
    protected static final Pattern sourcePattern = Pattern.compile(
            "([^\\:]+)\\:([^;]+)(?:;epid=\\{([0-9a-zA-Z-]+)\\})?+");
    private MsnUser sender;
    private MsnUser destination;
    private String senderId;
    private String destinationId;
    private Member.MemberType senderMemberType;
    private Member.MemberType destinationMemberType;
    private GUID senderEP;
    private GUID destinationEP;
    protected StringHolder routingHeader = new StringHolder();
    protected StringHolder reliabilityHeader = new StringHolder();
    protected StringHolder contentHeader = new StringHolder();
    protected StringBuilder contentData = new StringBuilder();

    @Override
    protected boolean isSupportChunkData() {
        return true;//MSNP message is chunk data message type
    }

    public MsnUser getSender() {
        return sender;
    }

    public Member.MemberType getSenderMemberType() {
        return senderMemberType;
    }

    public Member.MemberType getDestinationMemberType() {
        return destinationMemberType;
    }

    public MsnUser getDestination() {
        return destination;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public GUID getSenderEP() {
        return senderEP;
    }

    public GUID getDestinationEP() {
        return destinationEP;
    }

    public byte[] getContent() {
        return StringUtils.getBytes(contentData.toString());
    }

    /**
     * Takes the last Content-Length bytes of the raw payload, since the body ends the message. It
     * returns an empty array when the payload is empty or the length is not smaller than the
     * payload. For example, a 300-byte payload with Content-Length 100 yields bytes 200 to 299.
     */
    public byte[] getBinaryContent() {
        byte[] rawData = getChunkData();
        if (rawData != null && rawData.length > 0) {
            int contentLength = Integer.parseInt(contentHeader.getProperty("Content-Length"));
            if (contentLength < rawData.length) {
                ByteBuffer buffer = ByteBuffer.allocate(contentLength);
                buffer.put(rawData, rawData.length - contentLength, contentLength);
                return buffer.array();
            }

        }
        return new byte[]{};
    }

    @Override
    public void messageReceived(MsnSession session) {
        byte[] buf = getChunkData();
        if (buf != null && buf.length != 0) {
            Matcher mimeMatcher = mimePattern.matcher(StringUtils.getString(buf));
            if (mimeMatcher.find()) {
                routingHeader.addProperties(mimeMatcher.group(1));
                reliabilityHeader.addProperties(mimeMatcher.group(2));
                contentHeader.addProperties(mimeMatcher.group(3));
                // When the payload has no body, contentData is left empty.
                contentData.append(mimeMatcher.group(4) != null ? mimeMatcher.group(4) : "");
            }

            String from = routingHeader.getProperty("From");
            Matcher fromMatcher = sourcePattern.matcher(from != null ? from : "");
            if (fromMatcher.find()) {
                // The id is lowercased before the owner comparison and the contact lookup below.
                senderId = fromMatcher.group(2).toLowerCase();
                senderMemberType = Member.getMemberTypeFromInt(Integer.parseInt(fromMatcher.group(1)));
                if (senderMemberType == Member.MemberType.PhoneMember) {
                    // Phone ids lose their first four characters, so only the text from index 4
                    // onward is stored.
                    senderId = senderId.substring(4);
                }
                if (fromMatcher.groupCount() > 2) {
                    senderEP = GUID.parseGUID(fromMatcher.group(3));
                }
            }

            String to = routingHeader.getProperty("To");
            Matcher toMatcher = sourcePattern.matcher(to != null ? to : "");
            if (toMatcher.find()) {
                destinationId = toMatcher.group(2).toLowerCase();
                destinationMemberType = Member.getMemberTypeFromInt(Integer.parseInt(toMatcher.group(1)));
                if (destinationMemberType == Member.MemberType.PhoneMember) {
                    destinationId = destinationId.substring(4);
                }
                if (toMatcher.groupCount() > 2) {
                    destinationEP = GUID.parseGUID(toMatcher.group(3));
                }
            }

            MsnUser sender = null, receiver = null;
            // The owner is matched by id alone. A contact with the same id is still looked up, but
            // the owner takes precedence when both exist.
            if (session.getMessenger().getUserId().equals(senderId)) {
                sender = session.getMessenger().getOwner();
            }
            MsnContact contactSender = session.getMessenger().getAddressBook().
                    getContactList().getContactByMessengerId(senderId, senderMemberType);
            // An unknown sender is added to the contact list only for multi-party, passport,
            // email, phone and Facebook member types. For any other type, sender stays null.
            if (sender == null && contactSender == null) {
                // if it is a multi-party member, create and add it to the contact list
                if (senderMemberType == Member.MemberType.MultiPartyMember) {
                    contactSender = session.getMessenger().getAddressBook().
                            getContactList().addMultiPartyContact(senderId);
                // else if member type is a passport, email, phone or Facebook member, create an external contact
                } else if (senderMemberType == Member.MemberType.PassportMember
                        || senderMemberType == Member.MemberType.EmailMember
                        || senderMemberType == Member.MemberType.PhoneMember
                        || senderMemberType == Member.MemberType.FaceBookMember) {
                    contactSender = session.getMessenger().getAddressBook().
                            getContactList().addExternalContact(senderId, senderMemberType);
                }
            }
            sender = (null == sender) ? contactSender : sender;

            // The receiver is resolved the same way, but no contact is ever created for it, so an
            // unknown destination leaves getDestination null.
            if (session.getMessenger().getUserId().equals(destinationId)) {
                receiver = session.getMessenger().getOwner();
            }
            MsnContact contactReceiver = session.getMessenger().getAddressBook().
                    getContactList().getContactByMessengerId(destinationId, destinationMemberType);
            receiver = (null == receiver) ? contactReceiver : receiver;
            this.sender = sender;
            this.destination = receiver;
        }
    }
}
