/*
 * Turns an incoming SDG message into chat activity by its Message-Type header. Text and nudges
 * become ChatItems handed to the messenger at the end of messageReceived, and typing marks the
 * sender on the chat thread. Voice and wink bodies start an MsnObject retrieval, P2P data goes to
 * the P2P handler, P2P signals are answered with a decline, and a close-window signal closes the
 * named contact's thread. getBridgingOffsets parses the Bridging-Offsets header into a list of
 * integers.
 */
package messenger.core.message.incoming;

import java.util.ArrayList;
import java.util.Date;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatNudge;
import messenger.core.chat.ChatText;
import messenger.core.chat.ChatThread;
import messenger.core.p2p.msg.MsnP2PSignalDecline;
import messenger.core.p2p.msg.MsnSlpMessage;
import messenger.core.p2p.msg.MsnSlpRequest;
import messenger.core.session.MsnSession;
import messenger.core.util.XmlUtils;

/**
 * Message subclass for incoming SDG messages.<p>
 * 
 * Handles text (online, mobile and offline), typing, nudge, voice, wink,
 * P2P data and signal messages.<p>
 */
public class IncomingSDG extends IncomingMultiMime {

	private static final String TAG = IncomingSDG.class.getSimpleName();

	@Override
	public void messageReceived(MsnSession session) {
		super.messageReceived(session);

		final MsnUser sender = getSender();
		final MsnUser receiver = getDestination();
		ChatItem chatItem = null;

		final String messageType = contentHeader.getProperty("Message-Type");

		if ("Text".equals(messageType)) {

			String serviceChannel = routingHeader
					.getProperty("Service-Channel");
			// Text on the online or mobile channel, or with no channel header, is stamped with the
			// current time; offline text uses its Original-Arrival-Time, falling back to now when
			// that date can't be parsed; any other channel produces no item.
			if (serviceChannel == null ||
					"IM/Online".equals(serviceChannel) || "IM/Mobile".equals(serviceChannel)) {
				chatItem = new ChatText(System.currentTimeMillis(), sender,
						receiver, contentData.toString());
			} else {
				if ("IM/Offline".equals(serviceChannel)) {
					// offline message
					String oimDate = contentHeader
							.getProperty("Original-Arrival-Time");
					final Date date = XmlUtils.getXMLDate(oimDate);
					if (date == null)
						chatItem = new ChatText(System.currentTimeMillis(), sender,
								receiver, contentData.toString());
					else
						chatItem = new ChatText(date.getTime(), sender,
								receiver, contentData.toString());
				}
			}

		} else if ("Control/Typing".equals(messageType)) {
			// just show typing
			final ChatThread thread = session.getMessenger()
					.getChatThread(session.getMessenger().getContact(sender, receiver));
			if (thread != null)
				thread.setTyping(sender);
		} else if ("Control/Typing".equals(messageType)) {
			// show recording
			final ChatThread thread = session.getMessenger()
					.getChatThread(session.getMessenger().getContact(sender, receiver));
			if (thread != null)
				thread.setRecording(sender);
		} else if ("Nudge".equals(messageType)) {
			// The last flag is true only when the nudge comes from someone other than the
			// messenger owner.
			chatItem = new ChatNudge(System.currentTimeMillis(), sender,
					receiver, !sender.isMessengerOwner());

		} else if ("Voice".equals(messageType)) {
			// voice request,
			MsnObject object = MsnObject.parseMsnObject(contentData.toString());

			// Voice and wink bodies are handled the same way; a body that doesn't parse as an
			// MsnObject is ignored.
			if (object != null) 
				session.getMessenger()
						.retrieveMsnObject(sender, getSenderEP(), object);
		} else if ("Wink".equals(messageType)) {
			// handle wink request
			MsnObject object = MsnObject.parseMsnObject(contentData.toString());

			if (object != null) {
				session.getMessenger()
						.retrieveMsnObject(sender, getSenderEP(), object);
			}

		} else if ("Data".equals(messageType)) {
			String contentType = contentHeader.getProperty("Content-Type");

			// Only P2P content is passed on, and the handler receives this whole message, not just
			// its body.
			if ("application/x-msnmsgrp2p".equals(contentType)) {
				session.getMessenger().getP2PHandler().handleIncomingMessage(this);
			}

		} else if ("Signal/P2P".equals(messageType)) {
			// Every P2P signal is declined; the cast expects the parsed SLP message to be a
			// request.
			MsnSlpRequest request = (MsnSlpRequest) MsnSlpMessage
					.parseSlpData(contentData.toString());

			MsnP2PSignalDecline decline = new MsnP2PSignalDecline(session
					.getMessenger(), sender, getSenderEP(), request);

			session.getMessenger().send(decline);
		} else if ("Signal/P2P".equals(messageType)) {

			MsnSlpRequest request = (MsnSlpRequest) MsnSlpMessage
					.parseSlpData(contentData.toString());

			MsnP2PSignalDecline decline = new MsnP2PSignalDecline(session
					.getMessenger(), sender, getSenderEP(), request);

			session.getMessenger().send(decline);

		} else if ("Signal/CloseIMWindow".equals(messageType)) {
			try {
				String content = contentData.toString();
				// Keeps the text up to the first slash, or the first semicolon when there is no
				// slash: 1:abc;x gives 1:abc, split into type 1 and id abc; a body with neither
				// character makes substring throw, which the catch prints.
				content = content.substring(0, content
						.indexOf(content.contains("/") ? '/' : ';'));
				String[] user = content.split(":");
				int userType = Integer.parseInt(user[0]);
				String userId = user[1];
				Member.MemberType memberType = Member.getMemberTypeFromInt(userType);
				final MsnContact contact = session.getMessenger()
						.getAddressBook().getContactList().getContactByMessengerId(userId,
								memberType);
				if (contact != null) {
					session.getMessenger().closeChatThread(contact, true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// Only the text and nudge branches set chatItem, so this is the single place they reach
		// the messenger.
		if (chatItem != null)
			session.getMessenger().addIncomingMessage(chatItem);
	}

	/**
	 * Without the header the list is [0]; "0,1200" gives [0, 1200]; an entry that isn't an integer
	 * is printed and skipped, so the list can be shorter than the header.
	 */
	public ArrayList<Integer> getBridgingOffsets() {
		ArrayList<Integer> bridgingOffsets = new ArrayList<Integer>();
		String offsets = contentHeader.getProperty("Bridging-Offsets");
		if (offsets == null)
			bridgingOffsets.add(0);
		else {
			for (String offset : offsets.split(","))
				try {
					bridgingOffsets.add(Integer.parseInt(offset));

				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
		return bridgingOffsets;
	}

	@Override
	public boolean isSupportTransactionId() {
		return true;
	}

}
