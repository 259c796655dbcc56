package messenger.core.message.incoming;

import messenger.core.session.MsnSession;

/**
 * The <code>IncomingRML</code> class represents incoming RML (remove list) message.<br>
 */
public class IncomingRML extends MsnIncomingMessage {

    @Override
    public void messageReceived(MsnSession session) {
        // Only the base processing runs for RML.
        super.messageReceived(session);
    }
}
