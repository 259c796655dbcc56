package messenger.core.message.incoming;

import messenger.core.session.MsnSession;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;

/**
 * The <code>IncomingNOT</code> class represents a partial Msn notification (NOT) message.<br>
 * 
 * NOT Message description:
 * The NOT command is used to push notification information to the client.<p>
 * 
 */
public class IncomingNOT extends MsnIncomingMessage {

    @Override
    protected boolean isSupportChunkData() {
        // The NOT body is read as chunk data.
        return true;
    }

    @Override
    public void messageReceived(MsnSession session) {
        super.messageReceived(session);

        final Document doc = XmlUtils.createDocumentFromBuffer(getChunkData());

        if (doc != null) {

            // check for address book site id
            final String siteId = doc.getDocumentElement().getAttribute(
                    "siteid");
            // Only this one site id triggers an address book synchronize. A missing siteid is
            // read as "" and skipped; a non-numeric one makes parseInt throw here.
            if (!"".equals(siteId)) {
                if (Integer.parseInt(siteId) == 45705) {
                    session.getMessenger().getAddressBook().synchronize(500);
                }
            }

        }

    }

}
