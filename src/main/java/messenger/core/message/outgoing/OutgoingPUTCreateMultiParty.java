/*
 * Builds a PUT command asking the server to create a new multi-party conversation, and keeps the
 * users who should join it until the server answers. The message is addressed to an empty
 * multi-party placeholder. When the reply arrives, its sender id is registered as a multi-party
 * contact in the contact list. The stored users are then handed to that contact's chat thread as
 * its pending list.
 */
package messenger.core.message.outgoing;

import java.util.List;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.circle.MsnMultiParty;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.IncomingPUT;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.session.MsnSession;

/**
 * Creates a new multi-party chat. 
 * @see MsnMultiParty
 */
public class OutgoingPUTCreateMultiParty extends OutgoingMultiMime 
{
    @Override
    public boolean isSupportTransactionId() {
        return true;
    }

    private List<MsnUser> pendingContacts;

    public OutgoingPUTCreateMultiParty(MsnMessenger msn, List<MsnUser> initialPendingContacts)
    {
        // No circle id exists yet, so an empty placeholder is the target. The real id only becomes
        // known from the response's sender id.
        super(msn, MsnMultiParty.getEmptyMultyParty());
        // The caller's list is kept by reference and passed on unchanged to the chat thread.
        this.pendingContacts = initialPendingContacts;

        this.setCommand("PUT");

        this.contentHeader.setProperty("Publication", "1.0");
        this.contentHeader.setProperty("Content-Type", "application/multiparty+xml");
        this.contentHeader.setProperty("Uri", "/circle");
    }
    
    @Override
    public void receivedResponse(MsnSession session, MsnIncomingMessage response)
    {
        try {
            // A reply that is not an IncomingPUT throws ClassCastException here, which the catch
            // below only prints.
            IncomingPUT incomingPUT = (IncomingPUT)response;
            MsnMultiParty mp = session.getMessenger().getAddressBook().getContactList()
                .addMultiPartyContact(incomingPUT.getSenderId());
            
            // If the contact list returns null, the pending users are not attached to any thread.
            if(mp != null) {
                ChatThread thread = session.getMessenger().getChatThread(mp);
                thread.setPendingContactsList(this.pendingContacts);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
