/*
 * Handles server notification MIME messages by their content type, after the parent class has
 * parsed the headers. A profile message starts the keep-alive and initializes the address book.
 * Mail messages update the messenger's e-mail data with an initial unread count, a number of
 * messages marked read, or a new message. Other content types are ignored.
 */
package messenger.core.message.incoming;

import messenger.core.session.MsnSession;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;

/**
 * This message is used for notification messages from the server (profile and e-mail notifications).
 *
 */
public class IncomingMSG extends IncomingMime {

    @Override
    public boolean isSupportTransactionId() {
        return false;
    }

    @Override
    public void messageReceived(MsnSession session) {
        // This must run first, because it fills mimeStrings and the content type that the branches
        // below read.
        super.messageReceived(session);

        String type = getContentType();
        if (type != null) {
            if ("text/x-msmsgsprofile".equals(type)) {
                session.getMessenger().initKeepAlive();
                session.getMessenger().getAddressBook().initialize();
            } else if ("text/x-msmsgsinitialmdatanotification".equals(type)) {
                // Mail-Data holds an XML document, and the inbox unread count is read from its IU
                // element inside the E element.
                String mailData = mimeStrings.getProperty("Mail-Data");
                if (mailData != null) {
                    Document emailData = XmlUtils.createDocumentFromBuffer(mailData.getBytes());
                    if (emailData != null) {
                        int inboxUnread = XmlUtils.getInteger(XmlUtils.findChild(
                                XmlUtils.findChild(emailData.getDocumentElement(), "E"), "IU"));
                        session.getMessenger().getEmailData().setInitialUnread(inboxUnread);
                    }
                }

            } else if ("text/x-msmsgsactivemailnotification".equals(type)) {
                String sourceFolder = mimeStrings.getProperty("Src-Folder");
                // Only changes to the ACTIVE folder adjust the count, and the Message-Delta header
                // value is passed on unchanged to setAsRead.
                if ("ACTIVE".equals(sourceFolder)) {
                    int messageDelta = Integer.parseInt(mimeStrings.getProperty("Message-Delta"));
                    session.getMessenger().getEmailData().setAsRead(messageDelta);
                }
            } else if ("text/x-msmsgsemailnotification".equals(type)) {
                String subject = mimeStrings.getProperty("Subject");
                String sourceEmail = mimeStrings.getProperty("From-Addr");
                String sourceName = mimeStrings.getProperty("From");
                String destFolder = mimeStrings.getProperty("Dest-Folder");
                // Only mail delivered to the ACTIVE folder is reported as a new incoming message.
                if ("ACTIVE".equals(destFolder)) {
                    session.getMessenger().getEmailData().newIncomingMessage(sourceEmail, sourceName, subject);
                }
            }
        }
    }
}
