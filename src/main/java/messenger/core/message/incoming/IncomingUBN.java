/*
 * Handles a notification whose chunk body is XML. When the root is State and its Service child has
 * type ab or membership, it starts a background resynchronization of the contact list or the
 * membership list of the session's address book.
 */
package messenger.core.message.incoming;

import messenger.core.session.MsnSession;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IncomingUBN extends MsnIncomingMessage {
	@Override
	public boolean isSupportTransactionId() {
		return false;
	}

	@Override
	protected boolean isSupportChunkData() {
		return true;
	}

	/**
	 * The user id is the first parameter of the command line.
	 */
	public String getUserId() {
		return getParam(0);
	}

	public void messageReceived(final MsnSession session) {
		super.messageReceived(session);

		// A message with no body, or with any other root, service or type, does nothing beyond the
		// base handling.
		byte[] data = getChunkData();
		if (data != null) {
			Document doc = XmlUtils.createDocumentFromBuffer(data);
			Element root = doc.getDocumentElement();
			if (root != null && "State".equals(root.getNodeName())) {
				final Element child = XmlUtils.findChild(root, "Service");
				if (child != null) {
					if ("Service".equals(child.getNodeName())) {
						String type = child.getAttribute("type");
						if ("ab".equals(type)) {
							// The synchronization runs on a new thread, so messageReceived returns
							// without waiting for it.
							new Thread() {
								@Override
								public void run() {
									session.getMessenger().getAddressBook().getContactList().synchronize();
								}
							}.start();
						} else if ("membership".equals(type)) {
							new Thread() {
								@Override
								public void run() {
									session.getMessenger().getAddressBook().getMembershipList().synchronize();
								}
							}.start();
						}
					}
				}
			}
		}
	}
}
