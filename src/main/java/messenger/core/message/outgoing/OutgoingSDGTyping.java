package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;

/**
 * Notifies a remote client that user started typing in a single chat window. 
 * @see OutgoingSDGText
 */
public class OutgoingSDGTyping extends OutgoingMultiMime 
{
    /**
     * Header-only control message; the body stays empty.
     */
    public OutgoingSDGTyping(MsnMessenger msn, MsnUser contact)
    {
        super(msn, contact);

        this.setCommand("SDG");

        this.contentHeader.setProperty("Messaging", "2.0");
        this.contentHeader.setProperty("Message-Type", "Control/Typing");
        this.contentHeader.setProperty("Content-Transfer-Encoding", "7bit");
        this.contentHeader.setProperty("Content-Type", "text/x-msmsgscontrol");
    }
}
