/*
 * Builds an SDG signal to the owner on the PD service channel, of type ForceAbchSync. It carries a
 * fixed State body naming the membership service with reason 2. Apart from the messenger, it takes
 * no input, so the body never varies.
 */
package messenger.core.message.outgoing;

import messenger.core.impl.MsnMessenger;

/**
 * Signals the server to force an address book membership sync. 
 */
public class OutgoingSDGForceAbchSync extends OutgoingMultiMime 
{
    public OutgoingSDGForceAbchSync(MsnMessenger msn)
    {
        super(msn, msn.getOwner());
        this.setCommand("SDG");

        this.routingHeader.setProperty("Options", "0");
        this.routingHeader.setProperty("Service-Channel", "PD");

        this.contentHeader.setProperty("Messaging", "2.0");
        this.contentHeader.setProperty("Message-Type", "Signal/ForceAbchSync");
        this.contentHeader.setProperty("Content-Type", "text/plain; charset=UTF-8");
        this.contentData.append("<State><Service type=\"membership\" reason=\"2\"/></State>");
    }
}
