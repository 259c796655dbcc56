/*
 * Handles an incoming NFY notification: messageReceived works out whether the sender is the
 * signed-in owner, a known contact or both, then picks a parser by the body's Content-Type.
 * UserParser reads a user XML document and applies status, media, personal message, name, picture
 * and endpoint changes to the owner and/or contact. It saves some of these through the address
 * book's database helper and fires a dispatcher event after each change. CircleParser turns a
 * circle roster into joins on the circle's chat thread for PUT, or a single leave taken from the
 * Uri header for DEL. A sender of "fb" with a network body only flips the Facebook group's
 * signed-in flag.
 */
package messenger.core.message.incoming;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messenger.core.DisplayPicture;
import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.circle.MsnMultiParty;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.owner.MsnOwner;
import messenger.core.chat.ChatThread;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingPUTInviteMultiParty;
import messenger.core.session.MsnSession;
import messenger.core.util.GUID;
import messenger.core.util.StringHolder;
import messenger.core.util.StringUtils;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This class represents NFY incoming message<br>
 * NFY Message description:<br>
 * NFY's are sent to notify the client of any changes in the user states of
 * their other endpoints as well as state changes of users on their contact
 * list.  It contains an XML-formatted message body.<p>
 */
public class IncomingNFY extends IncomingMultiMime {

	/**
	 * Simple enumeration used to make some comparison on NFY verb
	 */
	private enum NFYCommand {
		/**
		 * Only these two verbs are accepted; any other first parameter makes getNFYCommand throw.
		 */
		PUT, DEL
	};

	/**
	 * 
	 * @return <code>NFYCommand</code> for this instance
	 */
	private NFYCommand getNFYCommand() {
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown text;
		// both callers sit inside messageReceived's try blocks, so such a message is dropped
		// without any update.
		return NFYCommand.valueOf(getParam(0));
	}

	/**
	 * Parser for contents with "application/user+xml" Content-Type in NFY
	 * command
	 */
	private class UserParser {

		/**
		 * the data to parse, initialized in 
		 * {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 * method when obtaining the content of the message
		 */
		private Document doc = null;
		
		/**
		 * main messenger instance for this parser, initialized in 
		 * {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 * method when obtaining the parent session
		 */
		private final MsnMessenger messenger;
		
		/**
		 * session instance for this parser, initialized in 
		 * {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 * method when obtaining the parent session
		 */
		private final MsnSession session;
		
		/**
		 * the owner instance to update from the putative data, initialized in 
		 * {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 * method when obtaining the parent session
		 */
		private final MsnOwner owner;
		
		/**
		 * the contact instance to update from the putative data, initialized in 
		 * {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 * method when obtaining the parent session
		 */
		private final MsnContact contact;
		
		/**
		 * the command of NFY, initialized in 
		 * {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 */
		private final NFYCommand command;

		/**
		 * Creates the parser and parses the given data
		 */
		UserParser(MsnSession session, MsnOwner owner, MsnContact contact, NFYCommand command, byte[] data) {
			this.messenger = session.getMessenger();
			this.session = session;
			this.owner = owner;
			this.contact = contact;
			this.command = command;
			// All parsing runs from the constructor, so building the object is the whole call; a
			// body that yields no Document leaves owner and contact untouched.
			doc = XmlUtils.createDocumentFromBuffer(data);
			if (doc != null)
				parse();
		}

		/**
		 * Parses data obtained in constructor {@link #UserParser(MsnSession, MsnOwner, MsnContact, NFYCommand, byte[])}
		 */
		private void parse() {
			// parse services
			List<Element> services = XmlUtils.findChildren(doc.getDocumentElement(),
					"s");
			// Each s child of the root is one service, told apart by its n attribute; IM, PE and
			// PF are handled and any other value is skipped.
			for (Element service : services) {
				String type = service.getAttribute("n");
				// service status
				if ("IM".equals(type)) {
					// For PUT the new status and media are applied; otherwise, that is for DEL,
					// the contact is marked offline and the owner is left as it is.
					if (command == NFYCommand.PUT) {
						MsnUserStatus status = MsnUserStatus
								.parseStr(XmlUtils.getText(XmlUtils
										.findChild(service, "Status")));
						// A Status text that parseStr can't map gives null, which leaves both
						// statuses unchanged while media is still processed below.
						if (status != null) {
							// not offline
							if (contact != null) {
								// The old status is read before the update so the event can carry
								// both the previous and the new value.
								MsnUserStatus previousStatus = contact
										.getStatus();
								contact.setStatus(status);
								messenger.getEventDispatcher()
										.fireContactStatusChanged(contact,
												previousStatus);
							}
							if (owner != null) {
								owner.setStatus(status);
								messenger.getEventDispatcher()
										.fireOwnerStatusChanged();
							}
						}
						String currentMedia = XmlUtils.getText(XmlUtils
								.findChild(service, "CurrentMedia"));
						if (currentMedia != null) {
							if ("".equals(currentMedia))
								currentMedia = null;
							else {
								// Splits on the two-character text backslash-zero, not on a NUL
								// character: for a\0b\0c\0d\0Song\0Band the fifth and sixth fields
								// give "Song - Band", exactly five fields give "Song", and fewer
								// than five give null.
								String[] music = currentMedia.split("\\\\0");
								if (music.length >= 5) {
									currentMedia = music[4];
									if (music.length >= 6)
										currentMedia += " - " + music[5];
								} else
									currentMedia = null;
							}
						}
						// The contact's media is set and the event fired even when currentMedia
						// ended up null, which clears the shown media.
						if (contact != null) {
							contact.setCurrentMedia(currentMedia);
							messenger.getEventDispatcher()
									.fireContactCurrentMediaChanged(contact);
						}
					} else {
						// offline
						if (contact != null) {
							MsnUserStatus previousStatus = contact.getStatus();
							contact.setStatus(MsnUserStatus.OFFLINE);
							messenger
									.getEventDispatcher()
									.fireContactStatusChanged(contact,
											previousStatus);
						}
					}
				} else if ("PE".equals(type)) {
					// personal message
					String personalMessage = StringUtils
							.htmlDecode(XmlUtils.getText(XmlUtils.findChild(
									service, "PSM")));
					// The personal message is applied with no null check, unlike the friendly name
					// and tile below; contact changes are persisted through updateContact, owner
					// changes through their own save calls.
					if (contact != null) {
						contact.setPersonalMessage(personalMessage);
						messenger.getAddressBook().getDatabaseHelper()
								.updateContact(contact);
						messenger.getEventDispatcher()
								.fireContactPersonalMessageChanged(contact);
					}
					if (owner != null) {
						owner.setPersonalMessage(personalMessage);
						messenger.getAddressBook().getDatabaseHelper()
								.saveOwnerPersonalMessage(personalMessage);
						messenger.getEventDispatcher()
								.fireOwnerPersonalMessageChanged();
					}
					// friendly name
					String friendlyName = StringUtils
							.htmlDecode(XmlUtils.getText(XmlUtils.findChild(
									service, "FriendlyName")));
					if (friendlyName != null) {
						if (contact != null) {
							contact.setDisplayName(friendlyName);
							messenger.getAddressBook().getDatabaseHelper()
									.updateContact(contact);
							messenger.getEventDispatcher()
									.fireContactFriendlyNameChanged(contact);
						}
						if (owner != null) {
							owner.setDisplayName(friendlyName);
							messenger.getAddressBook().getDatabaseHelper()
									.saveOwnerDisplayName(friendlyName);
							messenger.getEventDispatcher()
									.fireOwnerDisplayNameChanged();
						}
					}
					// user tile
					String userTileLocation = StringUtils.htmlDecode(XmlUtils
							.getText(XmlUtils.findChild(service,
									"UserTileLocation")));
					if (userTileLocation != null) {
						MsnObject object = MsnObject
								.parseMsnObject(userTileLocation);
						if (object != null) {
							DisplayPicture picture = null;
							// Only a non-empty URL yields a picture built from that URL, and its
							// image hash is stored together with the URL.
							if (object.getURL() != null
									&& !"".equals(object.getURL())) {
								picture = DisplayPicture.fromURL(object
										.getURL());
								session
										.getMessenger()
										.getAddressBook()
										.getDatabaseHelper()
										.saveContactImageURL(
												picture.getImageHash(),
												object.getURL());
							}

							// The contact gets the URL-based picture when one was made, otherwise
							// a picture built from the MsnObject itself.
							if (contact != null) {
								contact
										.setDisplayPicture(picture != null ? picture
												: new DisplayPicture(object));
								messenger.getAddressBook().getDatabaseHelper()
										.updateContact(contact);
								messenger.getEventDispatcher()
										.fireContactDisplayPictureChanged(
												contact);
							}

							if (owner != null) {
								// The owner's picture is saved and replaced only when none is set
								// or its hash differs from the object's Sha1d, so a repeated tile
								// fires no event.
								if (owner.getDisplayPicture() == null
										|| !object.getSha1d().equals(
												owner.getDisplayPicture()
														.getImageHash())) {
									messenger
											.getAddressBook()
											.getDatabaseHelper()
											.saveOwnerMsnObject(
													object.toString());
									owner.setDisplayPicture(new DisplayPicture(
											object));
									messenger.getEventDispatcher()
											.fireOwnerDisplayPictureChanged();
								}
							}
						}
					}

				} else if ("PF".equals(type)) {
					// last live profile change
					String tsDate = service.getAttribute("ts");
					// The ts attribute is stored as given, and only for a contact that already has
					// an address book id; an owner's PF service changes nothing.
					if (tsDate != null && contact != null
							&& contact.getAddressBookId() != null)
						messenger
								.getAddressBook()
								.getDatabaseHelper()
								.saveContactLiveProfileLastChange(contact,
										tsDate);
				}
			}
			List<Element> endpoints = XmlUtils.findChildren(doc.getDocumentElement(),
					"sep");
			// Each sep child is one endpoint, told apart by n: IM and PE carry capabilities for
			// contact and owner, PD carries owner-only endpoint data.
			for (Element endpoint : endpoints) {
				String type = endpoint.getAttribute("n");
				if ("IM".equals(type)) {
					// properties for an IM endpoint
					String epId = endpoint.getAttribute("epid");
					GUID epid = null;
					// The epid text loses its first and last character before GUID parsing; a
					// value shorter than two characters makes substring throw, which ends the
					// whole parse through the caller's catch.
					if (epId != null)
						epid = GUID.parseGUID(epId
								.substring(1, epId.length() - 1));
					// An epid that parseGUID turns into null skips this endpoint.
					if (epid != null) {
						if (command == NFYCommand.PUT) {
							String imCapabilities = XmlUtils.getText(XmlUtils
									.findChild(endpoint, "Capabilities"));
							if (imCapabilities != null) {
								if (contact != null)
									contact.setEndPointIMCapability(epid,
											imCapabilities, session
													.getMessenger());
								if (owner != null)
									owner.setEndPointIMCapability(epid,
											imCapabilities, session
													.getMessenger());
							}
						} else if (command == NFYCommand.DEL) {
							if (contact != null)
								contact.removeEndPointIMCapability(epid,
										session.getMessenger());

							if (owner != null) {
								// A DEL for an owner IM endpoint whose GUID equals this machine's
								// own logs the session out with REQUEST_FROM_OTHER_PLACE instead
								// of removing the capability.
								if (epid.equals(messenger.getMachineGUID()))
									messenger
											.getSession()
											.logout(MsnSession.DisconnectReason.REQUEST_FROM_OTHER_PLACE);
								else {
									owner.removeEndPointIMCapability(epid,
											session.getMessenger());
								}
							}
						}
					}
				} else if ("PE".equals(type)) {
					// properties for an PE endpoint
					String epId = endpoint.getAttribute("epid");
					GUID epid = null;
					if (epId != null)
						epid = GUID.parseGUID(epId
								.substring(1, epId.length() - 1));
					if (epid != null) {
						if (command == NFYCommand.PUT) {
							String peCapabilities = XmlUtils.getText(XmlUtils
									.findChild(endpoint, "Capabilities"));
							if (peCapabilities != null) {
								if (contact != null)
									contact.setEndPointPECapability(epid,
											peCapabilities, session
													.getMessenger());
								if (owner != null)
									owner.setEndPointPECapability(epid,
											peCapabilities, session
													.getMessenger());
							}
						} else if (command == NFYCommand.DEL) {
							if (contact != null)
								contact.removeEndPointPECapability(epid,
										session.getMessenger());
							if (owner != null)
								owner.removeEndPointPECapability(epid, session
										.getMessenger());
						}
					}
				} else if ("PD".equals(type)) {
					// properties for an Owner only
					String epId = endpoint.getAttribute("epid");
					GUID epid = null;
					if (epId != null)
						epid = GUID
								.parseGUID(epId.substring(1, epId.length() - 1));
					if (epid != null) {
						// For PUT all PD fields are read first: ClientType goes through
						// Integer.parseInt, so a missing or non-numeric value throws and nothing
						// is stored; Idle is true only for the text true, ignoring case; EpName is
						// XML-unescaped.
						if (command == NFYCommand.PUT) {
							// -> OWNER !
							// client type
							int clientType = Integer.parseInt(XmlUtils
									.getText(XmlUtils.findChild(endpoint,
											"ClientType")));
							// endpoint friendly name
							String epName = StringUtils.xmlUnescaping(XmlUtils
									.getText(XmlUtils.findChild(endpoint,
											"EpName")));
							// idle state, true|false
							boolean idle = Boolean
									.parseBoolean(XmlUtils.getText(XmlUtils
											.findChild(endpoint, "Idle")));
							// user status
							MsnUserStatus status = MsnUserStatus
									.parseStr(XmlUtils.getText(XmlUtils
											.findChild(endpoint, "State")));

							// Only the owner keeps per-endpoint private data; for a contact the
							// fields are read and then dropped.
							if (owner != null)
								owner.setEndpointPrivateData(epid, epName,
										clientType, idle, status);
						} else if (command == NFYCommand.DEL) {
							if (owner != null)
								owner.removeEndpointPrivateData(epid);
						}
					}
				}
			}

		}
	}

	/**
	 * Parser for contents with "application/circles+xml" Content-Type in NFY
	 * command
	 */
	private class CircleParser {

		private final MsnMessenger messenger;
		private final MsnSession session;
		private final MsnOwner owner;
		/**
		 * The circle whose chat thread receives the join and leave calls.
		 */
		private final MsnMultiParty multiPartyContact;
		private final NFYCommand command;
		/**
		 * The content MIME headers; only DEL reads them, to find the leaving member in the Uri
		 * property.
		 */
		private StringHolder contentHeaders;

		CircleParser(MsnSession session, MsnOwner owner,
				MsnMultiParty contact, NFYCommand command,
				StringHolder contentHeaders, byte[] data) {
			this.messenger = session.getMessenger();
			this.session = session;
			this.owner = owner;
			this.multiPartyContact = contact;
			this.command = command;
			this.contentHeaders = contentHeaders;
			parse(data);
		}

		private void parse(byte[] data) {
			// PUT carries the whole roster in the XML body; DEL has no roster to parse and names
			// one user in the Uri header.
			if (NFYCommand.PUT == command) {
				Document doc = XmlUtils.createDocumentFromBuffer(data);
				if (doc != null) {
					// This local owner hides the field and is set from the roster, not from the
					// constructor argument: it becomes the messenger owner the first time a roster
					// id equals the user id.
					MsnOwner owner = null;
					boolean isOwnerPending = false;
					List<MsnContact> contacts = new ArrayList<MsnContact>();
					List<Element> users = XmlUtils.findChildrenByChain(doc
							.getDocumentElement(), new String[] { "roster",
							"user" });
					for (Element user : users) {
						String id = XmlUtils.getText(XmlUtils.findChild(user,
								"id"));
						// Group 1 of sourcePattern is parsed as the numeric member type and group
						// 2, lower-cased, as the id; an id that doesn't match is skipped.
						Matcher fromMatcher = sourcePattern.matcher(id);
						if (fromMatcher.find()) {
							String fromId = fromMatcher.group(2).toLowerCase();
							Member.MemberType fromType = Member
									.getMemberTypeFromInt(Integer
											.parseInt(fromMatcher.group(1)));
							// Phone members lose the first four characters of their id before
							// lookup, here and in the DEL branch.
							if (fromType == Member.MemberType.PhoneMember)
								fromId = fromId.substring(4);
							if (owner == null) {
								owner = session.getMessenger().getUserId()
										.equals(fromId) ? session
										.getMessenger().getOwner() : null;
								if (owner != null) {
									String state = XmlUtils.getText(XmlUtils
											.findChild(user, "state"));
									// Pending is recorded only for the roster entry that first
									// matched the owner.
									if ("Pending".equals(state))
										isOwnerPending = true;
								}
							}
							MsnContact contact = session.getMessenger()
									.getAddressBook().getContactList()
									.getContactByMessengerId(fromId, fromType);
							// Unknown users are added as external contacts only while no owner has
							// been found; once owner is set this guard is false, so later unknown
							// users are neither created nor added.
							if (owner == null && contact == null)
								contact = session.getMessenger()
										.getAddressBook().getContactList()
										.addExternalContact(fromId, fromType);
							if (contact != null)
								contacts.add(contact);
						}
					}
					ChatThread thread = messenger
							.getChatThread(multiPartyContact);
					// A pending owner is invited by sending a PUT invite for the thread instead of
					// being marked as joined; either way every gathered contact is then reported
					// as joined.
					if (owner != null) {
						if (isOwnerPending) {
							messenger.send(new OutgoingPUTInviteMultiParty(
									messenger, thread, messenger.getOwner()));
						} else
							thread.onOwnerJoinedMultiParty();
					}
					for (MsnContact contact : contacts)
						thread.onContactJoinedMultiParty(contact);
				}

			} else if (NFYCommand.DEL == command) {
				// Unlike PUT, DEL never creates a thread: with no existing thread the leave is
				// ignored.
				ChatThread thread = messenger
						.getChatThreadNoCreate(multiPartyContact);
				if (thread != null) {
					String uri = contentHeaders.getProperty("Uri");
					// Matches e.g. /circle/roster(IM)/user(1:abc), giving type 1 and id abc; only
					// the first match in the Uri is used.
					Pattern pattern = Pattern
							.compile("\\/circle\\/roster\\(IM\\)\\/user\\(([^\\:]+)\\:([^\\)]+)\\)");
					Matcher userMatcher = pattern.matcher(uri);
					if (userMatcher.find()) {
						String fromId = userMatcher.group(2).toLowerCase();
						Member.MemberType fromType = Member
								.getMemberTypeFromInt(Integer
										.parseInt(userMatcher.group(1)));
						if (fromType == Member.MemberType.PhoneMember)
							fromId = fromId.substring(4);
						MsnOwner owner = session.getMessenger().getUserId()
								.equals(fromId) ? session.getMessenger()
								.getOwner() : null;
						MsnContact contact = session.getMessenger()
								.getAddressBook().getContactList()
								.getContactByMessengerId(fromId, fromType);
						// Owner and contact are checked separately, so one Uri can cause both an
						// owner-left and a contact-left call.
						if (owner != null)
							thread.onOwnerLeftMultiParty();
						if (contact != null)
							thread.onContactLeftMultiParty(contact);
					}
				}
			}

		}

	}

	/**
	 * CIRCLES_XML and USER_XML are the only content types that pick a parser in messageReceived;
	 * other types from an owner or contact are ignored.
	 */
	private static final String TAG = "IncomingNFY",

	CIRCLES_XML = "application/circles+xml", USER_XML = "application/user+xml";

	/**
	 * Returns false, while the PUT and SDG messages return true.
	 */
	@Override
	public boolean isSupportTransactionId() {
		return false;
	}

	@Override
	public void messageReceived(MsnSession session) {
		super.messageReceived(session);

		String userId = getSenderId();
		Member.MemberType memberType = getSenderMemberType();
		// The owner is chosen when the sender id equals the messenger's user id; the contact
		// lookup still runs, so both may be set and both get updated.
		MsnOwner owner = session.getMessenger().getUserId().equals(userId) ? session
				.getMessenger().getOwner()
				: null;
		MsnContact contact = session.getMessenger().getAddressBook()
				.getContactList()
				.getContactByMessengerId(userId, memberType);

		// A sender that is neither owner nor known contact is handled only when its id is fb.
		if (contact != null || owner != null) {
			String contentType = contentHeader.getProperty("Content-Type");
			if (USER_XML.equals(contentType)) {
				// Any exception while parsing, an unknown verb included, is caught and dropped,
				// leaving updates made before it in place.
				try {
					new UserParser(session, owner, contact, getNFYCommand(),
							getContent());
				} catch (Exception ex) {
				}
			} else if (CIRCLES_XML.equals(contentType)) {
				try {
					// The cast expects a circles body to come from an MsnMultiParty contact; any
					// other contact type throws ClassCastException inside the try.
					new CircleParser(session, owner, (MsnMultiParty) contact,
							getNFYCommand(), contentHeader, getContent());
				} catch (Exception ex) {
				}
			}
		} else if ("fb".equals(getSenderId())) {
			String contentType = contentHeader.getProperty("Content-Type");
			if ("application/network+xml".equals(contentType)) {
				Document doc = XmlUtils.createDocumentFromBuffer(getContent());
				if (doc != null) {
					FacebookGroup fb = session.getMessenger().getAddressBook()
							.getContactList().getFacebookGroup();
					if (fb != null) {
						String status = XmlUtils.getText(XmlUtils.findChild(doc
								.getDocumentElement(), "status"));
						// Only SignedIn and SignedOut change the flag and fire the event; any
						// other status text is ignored.
						if ("SignedIn".equals(status)) {
							fb.setSignedIn(true);
							session.getMessenger().getEventDispatcher()
									.fireNetworkSateChanged();
						} else if ("SignedOut".equals(status)) {
							fb.setSignedIn(false);
							session.getMessenger().getEventDispatcher()
									.fireNetworkSateChanged();
						}
					}
				}
			}
		}

	}

}
