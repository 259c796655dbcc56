/*
 * Builds an SDG message of type Voice to a contact. The body is the MsnObject's string form, sent
 * as UTF-8 plain text.
 */
package messenger.core.message.outgoing;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.impl.MsnMessenger;

/** Sends a voice clip object to the remote client. */
public class OutgoingSDGVoiceClip extends OutgoingMultiMime 
{
    public OutgoingSDGVoiceClip(MsnMessenger msn, MsnUser contact, MsnObject object)
    {
        super(msn, contact);
        this.setCommand("SDG");

        this.contentHeader.setProperty("Messaging", "2.0");
        this.contentHeader.setProperty("Message-Type", "Voice");
        this.contentHeader.setProperty("Content-Type", "text/plain; charset=UTF-8");

        this.contentData.append(object.toString());
    }
}
