package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;

/** This command buzzes the window in MSN on remote client for a single chat. */
public class OutgoingSDGNudge extends OutgoingMultiMime 
{
    /**
     * A nudge is header-only. The message type alone carries the signal, and the body stays empty.
     */
    public OutgoingSDGNudge(MsnMessenger msn, MsnUser contact)
    {
        super(msn, contact);
        this.setCommand("SDG");

        this.contentHeader.setProperty("Messaging", "2.0");
        this.contentHeader.setProperty("Message-Type", "Nudge");
        this.contentHeader.setProperty("Content-Type", "text/plain; charset=UTF-8");
    }
}
