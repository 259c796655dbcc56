/*
 * Builds an SDG signal of type CloseIMWindow on the PD service channel. It is routed to the
 * messenger owner rather than to the contact, and the contact is named in the body. Multi-party
 * contacts are written as "code:id;path=IM". Every other contact is written as
 * "contactCode:contactId/ownerCode:ownerId".
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.members.Member;
import messenger.core.impl.MsnMessenger;

/**
 * Closes the typing window on a remote user. 
 */
public class OutgoingSDGCloseWindow extends OutgoingMultiMime 
{
    public OutgoingSDGCloseWindow(MsnMessenger msn, MsnUser contact)
    {
        super(msn, msn.getOwner());
        this.setCommand("SDG");

        this.routingHeader.setProperty("Options", 0);
        this.routingHeader.setProperty("Service-Channel", "PD");

        this.contentHeader.setProperty("Messaging", "2.0");
        this.contentHeader.setProperty("Message-Type", "Signal/CloseIMWindow");
        this.contentHeader.setProperty("Content-Type", "text/plain; charset=UTF-8");
        if(contact.getMemberType() == Member.MemberType.MultiPartyMember)
        	this.contentData.append(contact.getMemberType().getCode() + ":" + contact.getId() + ";path=IM");
        else
        	this.contentData.append(contact.getMemberType().getCode() + ":" + contact.getId() + "/" + 
        			msn.getOwner().getMemberType().getCode() + ":" + msn.getOwner().getId());
    }
}
