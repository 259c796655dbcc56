/*
 * Builds a PUT that adds one user to an existing multi-party chat's roster. It is addressed to the
 * chat thread's contact, and its body is a circle roster XML naming the invited user as
 * "typeCode:id". The server's response is ignored.
 */
package messenger.core.message.outgoing;

import messenger.core.addressbook.MsnUser;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.incoming.MsnIncomingMessage;
import messenger.core.session.MsnSession;

/**
 * Invites a third user to a multi-party chat. 
 */
public class OutgoingPUTInviteMultiParty extends OutgoingMultiMime {

    @Override
    public boolean isSupportTransactionId() {
        return true;
    }

    private MsnUser    invited;
    private ChatThread chatThread;

    public OutgoingPUTInviteMultiParty(MsnMessenger msn, ChatThread chatThread, MsnUser invited)
    {
        super(msn, chatThread.getThreadContact());
        this.chatThread = chatThread;
        this.invited    = invited;

        setCommand("PUT");

        // The "To" value already set by the base constructor is extended rather than replaced.
        // ";path=IM" is appended only when the invited user is not the messenger owner.
        String uri = this.routingHeader.getProperty("To");
        if(!invited.isMessengerOwner()) 
            uri += ";path=IM";

        this.routingHeader.setProperty("To", uri);

        this.contentHeader.setProperty("Publication", "1.0");
        this.contentHeader.setProperty("Content-Type", "application/multiparty+xml");
        this.contentHeader.setProperty("Uri", "/circle");

        this.contentData.append(
                "<circle><roster><id>IM</id><user><id>" + invited.getMemberType().getCode() + ":" + 
                invited.getId() + "</id></user></roster></circle>");
    }

    /**
     * Nothing is done with the reply, so the thread's roster is not changed here on success or
     * failure.
     */
    @Override
    public void receivedResponse(MsnSession session, MsnIncomingMessage response)
    {
    }
}
