package messenger.core.message.incoming;

import messenger.core.message.outgoing.OutgoingQRY;
import messenger.core.session.MsnSession;

/**
 * This message is a challenge from the server, answered with a QRY command.
 *
 */
public class IncomingCHL extends MsnIncomingMessage {

    /**
     * The first parameter is the challenge value, which is passed to the QRY reply.
     */
    private String getDigestNum() {
        return getParam(0);
    }

    /**
     * Sends QRY Command.
     */
    @Override
    public void messageReceived(MsnSession session) {
        OutgoingQRY startQry = new OutgoingQRY();
        startQry.setDigestNum(getDigestNum());
        // Sent asynchronously, so handling does not wait for the reply.
        session.sendAsynchronousMessage(startQry);
    }
}
