/*
 * Builds an SDG text message to a contact, with the raw message as its body. The Service-Channel
 * header depends on the member type. Passport or email contacts get "IM/Offline" only when
 * markAsOffline is set, phone contacts always get "IM/Mobile", and other types get no channel
 * header.
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.members.Member;
import messenger.core.impl.MsnMessenger;

/** Sends instant message, also via Offline Service or SMS */
public class OutgoingSDGText extends OutgoingMultiMime
{
    public OutgoingSDGText(MsnMessenger msn, MsnUser contact, String message, boolean markAsOffline)
    {
        super(msn, contact);

        this.setCommand("SDG");

        Member.MemberType type = contact.getMemberType();

        // markAsOffline has no effect for phone or other member types.
        if(Member.MemberType.PassportMember == type || Member.MemberType.EmailMember == type) {

            if(markAsOffline)
                this.routingHeader.setProperty("Service-Channel", "IM/Offline");

        } else if(Member.MemberType.PhoneMember == type) {
            this.routingHeader.setProperty("Service-Channel", "IM/Mobile");

        }

        this.contentHeader.setProperty("Messaging", "2.0");
        this.contentHeader.setProperty("Message-Type", "Text");
        this.contentHeader.setProperty("Content-Type", "text/plain; charset=UTF-8");

        // The same fixed format header is sent with every message.
        this.contentHeader.setProperty("X-MMS-IM-Format", 
                "FN=; EF=; CO=0; CS=1; PF=0");

        // The message is appended as given, with no encoding.
        this.contentData.append(message);
    }
}
