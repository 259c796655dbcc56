package messenger.core.addressbook.members;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import messenger.core.addressbook.AddressBook;
import messenger.core.addressbook.AddressBookDbAdapter;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.contacts.MsnContactList;
import messenger.core.addressbook.soap.ABAddMember;
import messenger.core.addressbook.soap.ABDeleteMember;
import messenger.core.addressbook.soap.ABFindMembership;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingADL;
import messenger.core.message.outgoing.OutgoingRML;
import messenger.core.message.outgoing.OutgoingSDGForceAbchSync;
import messenger.core.soap.SoapAction;
import messenger.core.soap.SoapProcessor;
import messenger.core.soap.SoapRequest;
import messenger.core.util.StringUtils;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Membership list implementation for managing the messenger members (contacts relations).
 */
public class MembershipList implements SoapProcessor
{
	private static final String TAG = MembershipList.class.getSimpleName();

	/**
	 * Pending membership requests. Null until a synchronize finishes without throwing, so every
	 * reader checks for null.
	 */
	private List<MembershipRequest> pendingRequests;
	/**
	 * Set by the parser when a soap:Client fault made it drop the stored members version. It tells
	 * synchronize to retry once as a full fetch.
	 */
	private boolean clearedMembers = false;

	private AddressBook ab;
	private AddressBookDbAdapter db;
	private MsnMessenger messenger;
	private SoapRequest soap;

	/**
	 * Constructor.
	 * @param messenger The associated messenger object instance.
	 * @param ab  The associated address book object instance.
	 */
	public MembershipList(MsnMessenger messenger, AddressBook ab)
	{
		this.ab = ab;
		this.db = ab.getDatabaseHelper();
		this.messenger = messenger;
		this.soap = SoapRequest.getInstance();
	}
	
	/**
	 * Gets the number of the membership request pending (to send the confirmation response).
	 * @return Members pending.
	 */
	public int getPendingMembers()
	{
		return (pendingRequests != null) ? pendingRequests.size() : 0;
	}
	
	/**
	 * Checks if there are members pending.
	 * @return True if there are pending members; false otherwise.
	 */
	public boolean hasPendingMembers()
	{
		return (pendingRequests != null && pendingRequests.size() > 0);
	}
	
	/**
	 * Removes a member from the memberships requests.
	 * @param request The request to remove.
	 * @return True or false depending if the request is removed or not.
	 */
	public boolean removePendingRequest(MembershipRequest request)
	{
		// Before the first sync there is no list, and nothing can be removed.
		return (pendingRequests != null) ? pendingRequests.remove(request) : false;
	}
	
	/**
	 * Gets the pending memebership request.
	 * @return The pending request.
	 */
	public List<MembershipRequest> getPendingRequest()
	{
		return pendingRequests;
	}
	
	/**
	 * Synchronizes the membership list and checks the stored members state.
	 * @return True if a members version is stored or there are no stored members.
	 */
	public boolean initialize()
	{
		synchronize();

		String membersVersion = db.getMembersVersion();
		// A null version while members are stored means the last sync did not take in the server
		// data.
		return membersVersion != null || db.getMembersCount() == 0;
	}

	/**
	 * Synchronizes the membership list with the server (only new or updated users).
	 */
	public void synchronize()
	{
		messenger.getEventDispatcher().fireMembershipSyncStarted();

		try
		{
			// The ticket goes inside the XML request, so bare ampersands are escaped first.
			String ticketToken = messenger.getSession().getSSO().getContactTicket().replaceAll("&", "&amp;");
			// Passing the stored cache key and version asks the server only for changes since
			// then.
			SoapAction action = new ABFindMembership(ticketToken, db.getMembersCacheKey(),
					db.getMembersVersion());
			
			boolean response = this.soap.getResponseToProcessor(action, this);
			// The retry runs with the version already cleared, so the fault handler cannot set
			// clearedMembers again and recursion stops after one level. The inner call fires the
			// completed event, hence the early return.
			if (!response && clearedMembers)
			{
				clearedMembers = false;
				synchronize();
				return;
			}

			// Skipped when an exception is thrown, which leaves the previous pending list in
			// place.
			pendingRequests = db.getPendingMembers();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Fired even when the sync threw, so listeners always see a started/completed pair.
		messenger.getEventDispatcher().fireMembershipSyncCompleted();
	}

	/**
	 * Process the service header xml portion, this is returned on the membership response to know if the
	 * data is changed.
	 * @param serviceHeader The service header response.
	 */
	private void processServiceHeader(Element serviceHeader)
	{
		// Only the exact text "true" counts. A missing flag or a missing key leaves the stored
		// cache key untouched.
		boolean cacheKeyChanged = "true".equals(XmlUtils.getText(XmlUtils
				.findChild(serviceHeader, "CacheKeyChanged")));

		if (cacheKeyChanged)
		{
			String cacheKey = XmlUtils
					.getText(XmlUtils.findChild(serviceHeader, "CacheKey"));

			if (cacheKey != null)
			{
				db.saveMembersCacheKey(cacheKey);
			}
		}
	}

	/**
	 * Processes the membership response for a specific member.
	 * @param memberElement The xml response with the member information.
	 * @param memberRole The membership Id.
	 */
	private void processMember(Element memberElement, MembersRole memberRole)
	{
		Member.MemberType type = Member.MemberType.None;
		
		try
		{
			// The xsi:type value must equal an enum constant name exactly. A missing or unknown
			// type makes valueOf throw, and the member is skipped.
			type = Member.MemberType.valueOf(memberElement.getAttribute("xsi:type"));
		}
		catch (Exception ex)
		{
			return;
		}

		long memberCID = 0;
		// A member without a CID is stored with CID 0. A non-numeric CID throws out of this method
		// before anything is stored.
		String CID = XmlUtils.getText(XmlUtils.findChild(memberElement, "CID"));

		if (CID != null)
		{
			memberCID = Long.parseLong(CID);
		}

		// A missing Deleted element parses as false.
		boolean deleted = Boolean.parseBoolean(XmlUtils.getText(XmlUtils
				.findChild(memberElement, "Deleted")));

		String memberId;

		// Types with no ID field (LCS, Domain, Role, FaceBook, MultiParty, None) get a null ID and
		// are ignored.
		String fieldName = Member.getMembershipIDField(type);
		if (fieldName != null)
		{
			memberId = XmlUtils.getText(XmlUtils.findChild(memberElement,	fieldName));
		}
		else
		{
			memberId = null;
		}

		if (memberId != null)
		{
			// IDs are trimmed and lower-cased so database rows and contact lookups match
			// regardless of case or padding.
			memberId = memberId.trim().toLowerCase();

			db.setMemberRole(memberId, type, memberCID, memberRole, deleted);

			if (MembersRole.PL.equals(memberRole))
			{
				String displayName = XmlUtils.getText(XmlUtils.findChild(memberElement, "DisplayName"));
				Hashtable<String, String> annotations = MsnContactList.getAnnotations(XmlUtils.findChild(memberElement, "Annotations"));
				
				if (displayName == null)
				{
					displayName = memberId;
				}

				// Stored as displayName_message. A missing invite message yields the text "null"
				// after the underscore.
				String additionalData = displayName + "_" + annotations.get("MSN.IM.InviteMessage");
				
				db.setAdditionalData(memberId, type, additionalData);
			}
			
			MsnContact contact = ab.getContactList().getContactByMessengerId(memberId, type);
			if (contact != null)
			{
				// A deleted entry takes the contact out of the role; otherwise the contact is put
				// in.
				contact.setInList(memberRole, !deleted);
			}
		}
	}

	/**
	 * Adds a member to the passed list (Allow list, Block List, Reverse list).
	 * @param memberId The member Id to be added.
	 * @param memberType The member type.
	 * @param list The list to add.
	 * @return True or false depending the success of the operation.
	 */
	public boolean addMemberToList(String memberId, Member.MemberType memberType,
			MembersRole list)
	{
		String ticketToken = messenger.getSession().getSSO().getContactTicket().replaceAll("&", "&amp;");
		ABAddMember action = new ABAddMember(ticketToken, db.getMembersCacheKey(),	memberId, memberType, list);
		byte[] res = this.soap.getResponseToByte(action);
		return isCorrectABResponse(res, "AddMemberResponse");
	}

	/**
	 * Adds a member to the passed list (Allow list, Block List, Reverse list).
	 * @param contact The member.
	 * @param list The list to add.
	 * @return True or false depending the success of the operation.
	 */
	public boolean addMemberToList(MsnContact contact, MembersRole list)
	{
		boolean result = true;

		if (contact != null && list != null)
		{
			// A contact already in the list counts as success with no server call. Local state and
			// the database change only after the server confirms.
			if (!contact.isInList(list))
			{
				if (addMemberToList(contact.getId(), contact.getMemberType(), list))
				{
					contact.setInList(list, true);
					db.changeMemberRole(contact.getId(), contact.getMemberType(), list, false);
				}
				else
				{
					result = false;
				}
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Removes a member from the passed list (Allow list, Block List, Reverse list).
	 * @param memberId The member Id to be removed.
	 * @param memberType The member type.
	 * @param list The list to remove.
	 * @return True or false depending the success of the operation.
	 */
	public boolean removeMemberFromList(String memberId, Member.MemberType memberType,
			MembersRole list)
	{
		String ticketToken = messenger.getSession().getSSO().getContactTicket().replaceAll("&", "&amp;");
		ABDeleteMember action = new ABDeleteMember(ticketToken, db.getMembersCacheKey(), memberId, memberType,
				list);
		byte[] res = this.soap.getResponseToByte(action);
		return isCorrectABResponse(res, "DeleteMemberResponse");
	}

	/**
	 * Removes a member from the passed list (Allow list, Block List, Reverse list).
	 * @param contact The member to be removed.
	 * @param list The list to remove.
	 * @return True or false depending the success of the operation.
	 */
	public boolean removeMemberFromList(MsnContact contact, MembersRole list)
	{
		boolean result = true;

		if (contact != null && list != null)
		{
			// A contact not in the list counts as success with no server call. Local state and the
			// database change only after the server confirms.
			if (contact.isInList(list))
			{
				if (removeMemberFromList(contact.getId(), contact.getMemberType(), list))
				{
					contact.setInList(list, false);
					db.changeMemberRole(contact.getId(), contact.getMemberType(), list, true);
				}
				else
				{
					result = false;
				}
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Verifies that the response to a membership action is correct.
	 * @param res The membership action response.
	 * @param body The response body.
	 * @return True or false depending if the response is expected.
	 */
	private boolean isCorrectABResponse(byte[] res, String body)
	{
		boolean result = false;

		Document doc = XmlUtils.createDocumentFromBuffer(res);

		if (doc != null)
		{
			Element response = XmlUtils.locateElement(doc.getDocumentElement(),	body, "xmlns",	"http://www.msn.com/webservices/AddressBook");
			
			// Success needs the response element to be present and empty. Any child node,
			// whitespace text included, counts as failure.
			if (response != null && response.getChildNodes().getLength() <= 0)
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Unhides a contact.
	 * @param contact The contact to be displayed in the list.
	 * @return True or false depending if the operation was correct.
	 */
	public boolean unhideContact(MsnContact contact)
	{
		boolean result;
		
		if (contact == null)
		{
			result = false;
		}
		else
		{
			result = false;
			
			if (contact.isInList(MembersRole.BL))
			{
				boolean removed = removeMemberFromList(contact, MembersRole.BL);
				// & evaluates both sides, so adding to AL is attempted even when removing from BL
				// failed.
				result = removed & addMemberToList(contact, MembersRole.AL);

				if (result)
				{
					OutgoingADL adl = new OutgoingADL();
					adl.setContact(contact);
					
					messenger.getSession().sendSynchronousMessage(adl);
				}
			}

			if (contact.isInList(MembersRole.HI))
			{
				// result ends true if either the BL-to-AL move or the HI removal succeeded.
				result |= removeMemberFromList(contact, MembersRole.HI);
			}

			// The HI removal message is sent whenever result is true, even if the contact was
			// never in HI.
			if (result)
			{
				OutgoingRML rml = new OutgoingRML();
				rml.setRemoveFromList(MembersRole.HI, contact);
				messenger.getSession().sendSynchronousMessage(rml);

				// Other signed-in endpoints are told to resync only when there is more than one
				// endpoint.
				if (messenger.getOwner().getEndpointsCount() > 1)
				{
					OutgoingSDGForceAbchSync sync = new OutgoingSDGForceAbchSync(messenger);
					messenger.getSession().sendSynchronousMessage(sync);
				}

				messenger.getEventDispatcher().fireContactUnhideCompleted(contact);
			}
		}

		return result;
	}

	/**
	 * Hides a contact.
	 * @param contact The contact to be not displayed in the list.
	 * @return True or false depending if the operation was correct.
	 */
	public boolean hideContact(MsnContact contact)
	{
		boolean result;
		
		if (contact == null)
		{
			result = false;
		}
		else
		{
			// A contact already hidden or blocked reports success without any server call, message
			// or event.
			if (contact.isInList(MembersRole.HI) || contact.isInList(MembersRole.BL))
			{
				result = true;
			}
			else
			{
				result = addMemberToList(contact, MembersRole.HI);

				if (result)
				{
					OutgoingADL adl = new OutgoingADL();
					adl.setAddToList(MembersRole.HI, contact);
					
					messenger.getSession().sendSynchronousMessage(adl);

					if (messenger.getOwner().getEndpointsCount() > 1)
					{
						OutgoingSDGForceAbchSync sync = new OutgoingSDGForceAbchSync(messenger);
						messenger.getSession().sendSynchronousMessage(sync);
					}

					messenger.getEventDispatcher().	fireContactHideCompleted(contact);
				}
			}
		}
		
		return result;
	}

	/**
	 * Blocks a contact.
	 * @param contact The contact to be block.
	 * @return True or false depending if the operation was correct.
	 */
	public boolean blockFriend(MsnContact contact)
	{
		boolean result;
		
		if (contact == null)
		{
			result = false;
		}
		else
		{
			boolean ok = true;
			// Not being in AL counts as success, so blocking also proceeds for contacts that were
			// never allowed. BL is added only after the AL removal succeeded.
			ok &= removeMemberFromList(contact, MembersRole.AL);
			result = ok;

			if (result)
			{
				OutgoingRML rml = new OutgoingRML();
				rml.setRemoveFromList(MembersRole.AL, contact);
				messenger.getSession().sendSynchronousMessage(rml);
			}

			if (result)
			{
				ok &= addMemberToList(contact, MembersRole.BL);
				result = ok;

				if (ok)
				{
					OutgoingADL adl = new OutgoingADL();
					adl.setContact(contact);
					
					messenger.getSession().sendSynchronousMessage(adl);
				}
			}
		}

		return result;
	}

	/**
	 * Unblocks a contact.
	 * @param contact The contact to be unblock.
	 * @return True or false depending if the operation was correct.
	 */
	public boolean unblockContact(MsnContact contact)
	{
		boolean result;
		
		if (contact == null)
		{
			result = false;
		}
		else if (!contact.isInList(MembersRole.BL))
		{
			// A contact that is not blocked counts as success with no server call.
			result = true;
		}
		else
		{
			boolean ok = true;
			ok &= removeMemberFromList(contact, MembersRole.BL);
			// &= does not short-circuit, so the AL add is still attempted when the BL removal
			// failed.
			ok &= addMemberToList(contact, MembersRole.AL);
			result = ok;

			if (result)
			{
				OutgoingADL adl = new OutgoingADL();
				adl.setContact(contact);
				
				messenger.getSession().sendSynchronousMessage(adl);
			}
		}

		return result;
	}

	/**
	 * @see messenger.core.soap.SoapProcessor#processInput(java.io.InputStream)
	 */
	public void processInput(InputStream response)
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			// External entities are not needed to read the membership response
			try
			{
				// Refusing external entities keeps the parser from loading anything outside the
				// response. A parser that rejects these features is still used.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
			}
			
			SAXParser sp = spf.newSAXParser();

			// Parse errors are swallowed. synchronize relies only on the result of
			// getResponseToProcessor.
			sp.parse(response, new MembershipParser());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * This class uses SAX parsing to parse the membership response
	 */
	private class MembershipParser extends DefaultHandler
	{
		private static final String INFO = "Info";
		private static final String LAST_CHANGE = "LastChange";
		private static final String MEMBER = "Member";
		private static final String MEMBER_ROLE = "MemberRole";
		private static final String OWNER_NAMESPACE = "OwnerNamespace";
		private static final String SERVICE_HEADER = "ServiceHeader";
		private static final String SOAP_FAULT = "soap:Fault";

		/**
		 * Each element named in mustSave is captured as text, from its start tag to its end tag,
		 * and re-parsed into a DOM for processing. Opening another listed element during a capture
		 * restarts the buffer, so the outer one is never processed.
		 */
		private final StringBuilder buffer = new StringBuilder();
		private String currentTag = null;
		
		/**
		 * Holds the last MemberRole seen for the Member elements after it, so document order
		 * decides each member's role.
		 */
		private MembersRole memberRole;
		private boolean saveLastChange = false;

		private boolean mustSave(String qName)
		{
			return MEMBER.equals(qName)
					|| MEMBER_ROLE.equals(qName)
					|| SERVICE_HEADER.equals(qName)
					|| LAST_CHANGE.equals(qName)
					|| OWNER_NAMESPACE.equals(qName)
					|| INFO.equals(qName)
					|| SOAP_FAULT.equals(qName);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (mustSave(qName))
			{
				buffer.setLength(0);
				currentTag = qName;
			}

			if (currentTag != null)
			{
				buffer.append("<");
				buffer.append(qName);
				for (int i = 0; i < attributes.getLength(); i++)
				{
					buffer.append(" ");
					buffer.append(attributes.getQName(i));
					buffer.append("=\"");
					buffer.append(attributes.getValue(i));
					buffer.append("\"");
				}
				buffer.append(">");
			}
		}

		@Override
		public void characters(char[] buf, int offset, int len) throws SAXException
		{
			if (currentTag != null)
			{
				// Text is escaped before buffering so the captured fragment re-parses as XML.
				buffer.append(StringUtils.xmlScaping(buf, offset, len));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			if (currentTag != null)
			{
				buffer.append("</");
				buffer.append(qName);
				buffer.append(">");
			}

			// Only the end of the captured element triggers processing. Nested end tags only close
			// their text in the buffer.
			if (qName.equals(currentTag))
			{
				currentTag = null;

				Document doc = null;

				try
				{
					// A fragment that fails to parse is dropped without notice.
					doc = XmlUtils.createDocumentFromBuffer(buffer.toString().getBytes("UTF-8"));
				}
				catch (Exception e)
				{
				}
				
				Element element;
				if (doc != null)
				{
					element = doc.getDocumentElement();
				}
				else
				{
					element = null;
				}

				if (element != null)
				{
					if (SERVICE_HEADER.equals(qName))
					{
						try
						{
							processServiceHeader(element);
						}
						catch (Exception ex)
						{
						}
					}
					else if (MEMBER.equals(qName))
					{
						try
						{
							processMember(element, memberRole);
							// Progress fires once per member handled without an exception,
							// including members that processMember skipped.
							messenger.getEventDispatcher().fireMembershipSyncProgress();
						}
						catch (Exception ex)
						{
						}
					}
					else if (MEMBER_ROLE.equals(qName))
					{
						try
						{
							String role = XmlUtils.getText(element);
							memberRole = MembersRole.parseStr(role);
						}
						catch (Exception ex)
						{
						}
					}
					else if (LAST_CHANGE.equals(qName))
					{
						try
						{
							String versionDate = XmlUtils.getText(element);
							String storedDate = db.getMembersVersion();

							// Versions are compared as strings, so the stored value only moves to
							// a lexically greater one. Only the date of a service whose Info
							// names Messenger is taken.
							if (saveLastChange && (storedDate == null || versionDate.compareTo(storedDate) > 0))
							{
								db.saveMembersVersion(versionDate);
							}
						}
						catch (Exception ex)
						{
						}
						saveLastChange = false;
					}
					else if (OWNER_NAMESPACE.equals(qName))
					{
						// Nothing to process
					}
					else if (INFO.equals(qName))
					{
						Element handle = XmlUtils.findChild(element, "Handle");

						if (handle != null)
						{
							String handleType = XmlUtils.getText(XmlUtils.findChild(handle, "Type"));
							if ("Messenger".equalsIgnoreCase(handleType))
							{
								saveLastChange = true;
							}
						}
					}
					else if (SOAP_FAULT.equals(qName))
					{
						Element faultCode = XmlUtils.findChild(element, "faultcode");
						String faultCodeString = XmlUtils.getText(faultCode);

						if (faultCode != null)
						{
							if ("soap:Client".equals(faultCodeString))
							{
								String currentVersion = db.getMembersVersion();
								
								if (currentVersion != null)
								{
									// Clearing the version makes the retry in synchronize a full
									// fetch. This happens once, because a fault while the version
									// is already null changes nothing.
									db.saveMembersVersion(null);
									clearedMembers = true;
								}
							}
						}
					}
				}
			}
		}
	}
}
