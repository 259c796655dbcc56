/*
 * Builds the XML list body of an ADL command, which carries a transaction id and sends that body
 * as its chunk data. Each setter or addContacts call replaces the whole body, so only the last
 * call is sent; if none is made, the body is the empty string. Email and passport ids are split
 * into a name under a domain element, and phone ids go under a t element with a tel: prefix.
 */
package messenger.core.message.outgoing;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

import messenger.core.addressbook.AddressBookDbAdapter;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.addressbook.owner.MsnOwner;
import messenger.core.util.StringUtils;

public class OutgoingADL extends MsnOutgoingMessage {
	private String data = "";
	/**
	 * Set only by setContact, so it stays null when the body comes from any other method.
	 */
	private MsnContact contact = null;

	public OutgoingADL() {
		setCommand("ADL");
	}

	@Override
	protected boolean isSupportChunkData() {
		return true;
	}

	@Override
	public boolean isSupportTransactionId() {
		return true;
	}

	protected byte[] generateChunkData() {
		return StringUtils.getBytes(data);
	}

	public void setOwner(MsnOwner owner) {
		String domainTag = "<d n=\"" + getDomain(owner.getId()) + "\">";
		String contactTag = "<c n=\"" + getName(owner.getId()) + "\" t=\"" + owner.getMemberType().getCode() + "\">";
		data = "<ml l=\"1\">" + domainTag + contactTag + "<s l=\"3\" n=\"IM\" /><s l=\"3\" n=\"PE\" /><s l=\"3\" n=\"PD\" /><s l=\"3\" n=\"PF\" /></c></d></ml>";
	}

	/**
	 * Writes nothing when either argument is null and keeps the previous body; unlike setContact,
	 * it leaves the contact field unchanged.
	 */
	public void setAddToList(MembersRole role, MsnContact contact) {
		if (contact != null && role != null) {
			StringBuilder mess = new StringBuilder();
			mess.append("<ml>");
			Member.MemberType memberType = contact.getMemberType();
			// Passport and email members are wrapped in domain and contact elements, and phone
			// members in t and a tel: contact; other types get no wrapper.
			if (memberType == Member.MemberType.PassportMember || memberType == Member.MemberType.EmailMember) {
				mess.append("<d n=\"" + getDomain(contact.getId()) + "\">");
				mess.append("<c n=\"" + getName(contact.getId()) + "\" t=\"" + contact.getMemberType().getCode() + "\">");
			} else if (memberType == Member.MemberType.PhoneMember) {
				mess.append("<t>");
				mess.append("<c n=\"tel:" + contact.getId() + "\">");
			}

			mess.append("<s l=\"" + role.getListId() + "\" n=\"IM\" />");
			mess.append("</c>");
			if (memberType == Member.MemberType.PassportMember || memberType == Member.MemberType.EmailMember) {
				mess.append("</d>");
			} else if (memberType == Member.MemberType.PhoneMember) {
				mess.append("</t>");
			}

			mess.append("</ml>");
			data = mess.toString();
		}
	}

	public void setContact(MsnContact contact) {
		this.contact = contact;
		if (contact != null) {
			StringBuilder mess = new StringBuilder();
			mess.append("<ml>");
			Member.MemberType memberType = contact.getMemberType();
			if (memberType == Member.MemberType.PassportMember || memberType == Member.MemberType.EmailMember) {
				mess.append("<d n=\"" + getDomain(contact.getId()) + "\">");
				mess.append("<c n=\"" + getName(contact.getId()) + "\" t=\"" + contact.getMemberType().getCode() + "\">");
			} else if (memberType == Member.MemberType.PhoneMember) {
				mess.append("<t>");
				mess.append("<c n=\"tel:" + contact.getId() + "\">");
			}

			// Combines the FL and AL list ids with a bitwise OR, so one element covers both lists.
			int listNumber = MembersRole.FL.getListId() | MembersRole.AL.getListId();
			mess.append("<s l=\"" + listNumber + "\" n=\"IM\" />");
			mess.append("</c>");
			if (memberType == Member.MemberType.PassportMember || memberType == Member.MemberType.EmailMember) {
				mess.append("</d>");
			} else if (memberType == Member.MemberType.PhoneMember) {
				mess.append("</t>");
			}

			mess.append("</ml>");
			data = mess.toString();
		}
	}

	/**
	 * Starts from FL and AL and adds the HI bit when the contact is in HI or BL, so a contact in
	 * either of those lists also carries the HI bit.
	 */
	private int getListNumber(MsnContact contact) {
		int listNumber = MembersRole.FL.getListId() | MembersRole.AL.getListId();
		if (contact.isInList(MembersRole.HI) || contact.isInList(MembersRole.BL)) {
			listNumber |= MembersRole.HI.getListId();
		}
		return listNumber;
	}

	private void appendPhoneContact(MsnContact contact, StringBuilder data) {
		data.append("<c n=\"tel:" + contact.getId() + "\">");
		data.append("<s l=\"" + getListNumber(contact) + "\" n=\"IM\" />");
		data.append("<s l=\"3\" n=\"PE\" />");
		data.append("</c>");
	}

	private void appendEmailContact(MsnContact contact, StringBuilder data, AddressBookDbAdapter contactsDb) {
		data.append("<c n=\"" + getName(contact.getId()) + "\" t=\"" + contact.getMemberType().getCode() + "\">");
		data.append("<s l=\"" + getListNumber(contact) + "\" n=\"IM\" />");
		data.append("<s l=\"3\" n=\"PE\" />");
		// The PF element gets a ts attribute only when the database returns a profile change value
		// for this contact; otherwise it is written without one.
		String pfDate = contactsDb.getContactLiveProfileLastChange(contact);
		pfDate = pfDate != null ? " ts=\"" + pfDate + "\"" : "";
		data.append("<s l=\"3\" n=\"PF\"" + pfDate + "/>");
		data.append("</c>");
	}

	/**
	 * Replaces the body with a single fb contact under an n element, listed for IM and PE with
	 * list 1.
	 */
	public void setFacebook() {
		StringBuilder mess = new StringBuilder();
		mess.append("<ml l=\"1\">");
		mess.append("<n><c n=\"fb\"><s l=\"1\" n=\"IM\" /><s l=\"1\" n=\"PE\" /></c></n>");
		mess.append("</ml>");
		data = mess.toString();
	}

	/**
	 * Groups the queue in one pass: email and passport contacts by domain, and phone contacts in
	 * queue order. Contacts of other member types are left out.
	 */
	public void addContacts(Queue<MsnContact> contacts, AddressBookDbAdapter contactsDb) {
		Queue<MsnContact> phoneContacts = new LinkedList<MsnContact>();
		Hashtable<String, Vector<MsnContact>> domains = new Hashtable<String, Vector<MsnContact>>();

		Iterator<MsnContact> iterator = contacts.iterator();
		while (iterator.hasNext()) {
			MsnContact msnContact = iterator.next();
			Member.MemberType memberType = msnContact.getMemberType();
			if (memberType == Member.MemberType.PassportMember || memberType == Member.MemberType.EmailMember) {
				try {
					String domain = getDomain(msnContact.getId());
					Vector<MsnContact> domainContacts = domains.get(domain);
					if (domainContacts == null) {
						domainContacts = new Vector<MsnContact>();
						domains.put(domain, domainContacts);
					}
					domainContacts.add(msnContact);
				} catch (Exception e) {
					System.err.println("Error parsing '" + msnContact.getId() + "'");
					e.printStackTrace();
				}
			} else if (memberType == Member.MemberType.PhoneMember) {
				phoneContacts.add(msnContact);
			}
		}

		StringBuilder mess = new StringBuilder();
		mess.append("<ml l=\"1\">");
		// All phone contacts go into one t element written before any domain; if there are no
		// phone contacts, no t element is written.
		if (phoneContacts.size() > 0) {
			mess.append("<t>");
			iterator = phoneContacts.iterator();
			while (iterator.hasNext()) {
				MsnContact phoneContact = iterator.next();
				appendPhoneContact(phoneContact, mess);
			}

			mess.append("</t>");
		}

		// Hashtable iteration order is unspecified, so domains may appear in any order, but
		// contacts within a domain keep queue order.
		for (Iterator<Map.Entry<String, Vector<MsnContact>>> iter = domains.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, Vector<MsnContact>> entry = iter.next();
			String domain = entry.getKey();
			mess.append("<d n=\"" + domain + "\">");
			Vector<MsnContact> domainContacts = entry.getValue();
			iterator = domainContacts.iterator();
			while (iterator.hasNext()) {
				MsnContact contact = iterator.next();
				appendEmailContact(contact, mess, contactsDb);
			}
			mess.append("</d>");
		}
		mess.append("</ml>");
		data = mess.toString();
	}

	private static String getDomain(String email) {
		// Takes everything after the first @; an id with no @ yields the whole string, because
		// indexOf returns -1.
		return email.substring(email.indexOf("@") + 1);
	}

	private static String getName(String email) {
		// Takes everything before the first @; an id with no @ makes substring throw
		// StringIndexOutOfBoundsException.
		return email.substring(0, email.indexOf("@"));
	}

	public MsnContact getContact() {
		return contact;
	}
}
