/*
 * Keeps an in-memory contact list (contacts keyed by address book id, groups keyed by group id,
 * Facebook logins mapped to contacts, plus external contacts and multiparty sessions) in step with
 * the address book web service and the local database. initialize loads the stored list and then
 * calls synchronize, which sends ABFindContactsPaged and gets the reply streamed into
 * processInput. There a SAX handler cuts out each Contact, Group, Ab, ServiceHeader and soap:Fault
 * fragment, rebuilds it as a DOM element and hands it to the matching process method, which
 * updates the maps and the database. A client fault wipes the stored version and sets
 * clearedContacts, and synchronize then empties the maps and runs again. The add, remove and
 * rename methods each send one SOAP action and change local state only after checking the reply,
 * then fire an event.
 */
package messenger.core.addressbook.contacts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import messenger.core.DisplayPicture;
import messenger.core.addressbook.AddressBook;
import messenger.core.addressbook.AddressBookDbAdapter;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.circle.MsnMultiParty;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.Member.MemberType;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.addressbook.members.MembershipRequest;
import messenger.core.addressbook.soap.ABContactAdd;
import messenger.core.addressbook.soap.ABContactDelete;
import messenger.core.addressbook.soap.ABContactUpdate;
import messenger.core.addressbook.soap.ABFindContactsPaged;
import messenger.core.addressbook.soap.ABGroupAdd;
import messenger.core.addressbook.soap.ABGroupContactAdd;
import messenger.core.addressbook.soap.ABGroupContactDelete;
import messenger.core.addressbook.soap.ABGroupDelete;
import messenger.core.addressbook.soap.ABGroupUpdate;
import messenger.core.addressbook.soap.ABInviteResponse;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingADL;
import messenger.core.soap.SoapAction;
import messenger.core.soap.SoapProcessor;
import messenger.core.soap.SoapRequest;
import messenger.core.util.EmailValidator;
import messenger.core.util.StringUtils;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This represents the Address Book {@link MsnContactList}
 * Each user in the Address Book has an entry in the Contact List instantiated as
 * MsnUser with its information and associated devices.
 */
public class MsnContactList implements SoapProcessor{
    private static final String TAG =  MsnContactList.class.getSimpleName();
    /**
     * The default group of the contact list
     */
    private final MsnGroup defaultGroup;

    /**
     * Facebook group
     */
    private FacebookGroup facebookGroup;

    /**
     * The map with the groups of the contact list
     *
     */
    private final Map<String, MsnGroup> groupsMap;

    /**
     * The map with the contacts of the contact list
     *
     */
    private final Map<String, MsnContact> contactsMap;

    /**
     * The map with the relationships between login and contactsMap of the contact list
     *
     */
    private final Map<String, MsnContact> contactsRelationships;

    /**
     * Address book this list belongs to; it supplies the database adapter and the membership list
     * used when contacts are included or invitations are answered.
     */
    private AddressBook ab;
    /**
     * Local store for contacts, groups, the contacts version, the cache key and owner data; a null
     * contacts version is what initialize and the fault handling treat as having no stored list.
     */
    private AddressBookDbAdapter db;
    
    /**
     * Order matters here: db comes from ab, so ab must not be null, and the maps must exist before
     * addGroup(defaultGroup) writes into groupsMap.
     */
    public MsnContactList(MsnMessenger messenger, AddressBook ab) {
        this.messenger = messenger;
        this.ab = ab;
        this.db = ab.getDatabaseHelper();
		this.soap = SoapRequest.getInstance();
        
        // The default group has id "0"; removeGroup compares against this id and never deletes it,
        // and contacts left without any group fall back to it.
        defaultGroup = new MsnGroup("0", MsnGroup.GroupType.DEFAULT);
        defaultGroup.setGroupName("Default group");

        // ConcurrentHashMap rejects null keys and values, which is why addGroup and addContact
        // skip null objects; a group or contact whose id is null would still throw on put.
        groupsMap = new ConcurrentHashMap<String, MsnGroup> ();
        contactsMap = new ConcurrentHashMap<String, MsnContact> ();
        contactsRelationships = new ConcurrentHashMap<String, MsnContact> ();
        addGroup(defaultGroup);
    }
    
    /**
     * Marks every contact in contactsMap offline and drops its endpoints; external contacts and
     * multiparty sessions are left as they are.
     */
    public void clearContactStatus() {
        Collection<MsnContact> values = contactsMap.values();
        Iterator<MsnContact> it = values.iterator();
        while (it.hasNext()) {
            MsnContact contact = it.next();
            contact.setStatus(MsnUserStatus.OFFLINE);
            contact.clearEndpoints();
        }
    }
    
    /**
     * A later call with the same login replaces the earlier contact for that login.
     */
    private void addRelationship(String login, MsnContact rel) {
        contactsRelationships.put(login, rel);
    }
    
    /**
     * Returns null for an unknown login; the map is filled only by initialize, for Facebook
     * members that have an email.
     */
    public MsnUser getRelationship(String login) {
        return contactsRelationships.get(login);
    }
    
    /**
     * Returns true only when a contacts version is stored once synchronization is done. With no
     * stored version the database is not read at all and the list comes only from the sync reply;
     * otherwise the stored contacts, groups and their links are loaded first and synchronize then
     * applies the changes.
     */
    public boolean initialize () {

        String contactsVersion = db.getContactsVersion();
        if (contactsVersion == null)
            synchronize();
        else {
        	// Contacts and groups must both be loaded before fetchContactsRelationship, which
        	// takes the two filled maps to link contacts to their groups.
        	db.fetchMessengerContacts(contactsMap);
        	db.fetchGroups(groupsMap);
        	db.fetchContactsRelationship(contactsMap, groupsMap);
            synchronize();
        }
        // Read again because synchronize may have stored a new version from the Ab element, or set
        // it to null after a client fault.
        contactsVersion = db.getContactsVersion();
        
        // check for contacts without group assigned
        for (MsnContact contact : contactsMap.values()) {
        	// Gives every contact without a group a place to show: Facebook members go to the
        	// Facebook group, created here on first need, and all others go to the default group.
        	if (contact.getGroupsCount() == 0) {
        		if (contact.getMemberType() == MemberType.FaceBookMember) {
        			createFacebookGroup();
        			contact.addBelongGroup(facebookGroup);
        		}
        		else
        			contact.addBelongGroup(defaultGroup);
        	}
        }
        
        // record the relationship of facebook members by their email
        // in order to be able to notify status changes and other
        // information
        if (contactsVersion != null) {
            // Facebook members are mapped by email so that getRelationship can find them from a
            // login; without an email a member is not mapped.
            for (MsnContact contact : contactsMap.values())
            	if (contact.getMemberType() == MemberType.FaceBookMember && contact.getEmail() != null)
                    addRelationship(contact.getEmail(), contact);
            return true;
        } 
        // No version stored means the sync did not complete a list, so the caller gets false and
        // no relationships are recorded.
        return false;
    }
    
    /**
     * Synchronize or updates if it is required the address book version
     * @return true if it has been synchronized, otherwise false
     */
    public boolean synchronize() {
    	// Fires the sync-started event, sends one paged find request and fires sync-completed at
    	// the end; on the retry path the inner call fires its own events and its result is
    	// returned.
    	boolean response = false;
		messenger.getEventDispatcher().fireContactListSyncStarted();
        try {
        	// The request carries the escaped ticket, the stored cache key and the stored version;
        	// processInput parses the streamed reply and response holds what
        	// getResponseToProcessor reports.
        	SoapAction action = new ABFindContactsPaged(getTicketToken(), getCacheKey(), db.getContactsVersion());
            response = soap.getResponseToProcessor(action, this);
            
            // The process of synchronization requires 2 attempts
            // If the Fault message specify that a client error occurs, the CacheKey
            // stored is invalid and the contacts will be deleted.
            if (!response && clearedContacts) {
            	// The flag is reset before recursing so the nested call starts clean and only a
            	// new client fault can set it again.
            	clearedContacts = false;
            	// The groups let go of the cleared contacts, and the default and Facebook groups,
            	// which no sync response lists, stay in the map.
            	for (MsnGroup group : groupsMap.values())
            		group.clear();
            	groupsMap.clear();
            	addGroup(defaultGroup);
            	// facebookGroup is still null if no Facebook contact was ever seen; addGroup
            	// ignores null, so this step then does nothing.
            	addGroup(facebookGroup);
            	contactsMap.clear();
        		contactsRelationships.clear();
            	// The database version is now null, so this request goes out with no stored
            	// version.
            	return synchronize();
            }
        } catch(Exception e) {
			// On an exception the trace is printed, the completion event still fires and the
			// method returns the response value set before the failure.
			e.printStackTrace();
        }
        messenger.getEventDispatcher().fireContactListSyncCompleted();
        return response;
	}

	/**
	 * The server sends CacheKeyChanged with text "true" when a new key applies; only then is the
	 * key stored, and every later request reads it through getCacheKey.
	 */
	private void processServiceHeader (Element serviceHeader) {
    	boolean cacheKeyChanged = ("true".equals(XmlUtils.getText(XmlUtils.findChild(serviceHeader, "CacheKeyChanged"))));
    	if (cacheKeyChanged) {
    		String cacheKey = XmlUtils.getText(XmlUtils.findChild(serviceHeader, "CacheKey"));
    		if (cacheKey != null)
    			db.saveContactsCacheKey(cacheKey);
    	}
    }
    
    /**
     * Process a Group response in the Address Book XML schema
     * @param group the group element to process
     */
    private void processGroup(Element group) {
        // If groupId is missing, trim throws; the parser catches that around processGroup, so that
        // group is skipped and parsing goes on.
        String groupId = XmlUtils.getText(XmlUtils.findChild(group, "groupId")).trim();
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // an absent flag means not deleted.
        boolean deleted = Boolean.parseBoolean(XmlUtils.getText(XmlUtils.findChild(group, "fDeleted")));
        Element groupInfo = XmlUtils.findChild(group, "groupInfo");
        String groupName = XmlUtils.getText(XmlUtils.findChild(groupInfo, "name"));
        boolean favorite = Boolean.parseBoolean(XmlUtils.getText(XmlUtils.findChild(groupInfo, "IsFavorite")));
        
        if (deleted) {
        	// Passing true skips the server call, because the server already reports the group as
        	// deleted; only the local map entry and its database row go.
        	removeGroup(groupId, true);
        	db.removeGroup(groupId);
        } else {
        	// A known group is only renamed; its type is fixed when it is created, so a later
        	// change of IsFavorite does not alter it.
        	MsnGroup newGroup = getGroup(groupId);
            if (newGroup == null) {
                newGroup = new MsnGroup(groupId, favorite ? MsnGroup.GroupType.FAVOURITE : MsnGroup.GroupType.STANDARD);
                newGroup.setGroupName(groupName);
                addGroup(newGroup);
                db.addGroup(newGroup);
            } else {
                newGroup.setGroupName(groupName);
                db.updateGroup(newGroup);
            }
        	
        }
    }
    
    
    /**
     * Process a Contact response in the Address Book XML schema
     * @param contact the contact element to process
     * @return true if a contact has been added or updated, otherwise false
     */
    private boolean processContactInformation(Element contact) {
    	// Returns true only for a contact added or updated in the list; it returns false for a
    	// null element, a deleted contact, the owner's own entry, an entry with no usable id and a
    	// Facebook fan.
    	if (contact == null)
    		return false;
    	
        // The id is lower-cased before use, so contactsMap and database lookups below use the
        // lower-case form whatever case the server sends.
        String addressbookID = XmlUtils.getText(XmlUtils.findChild(contact, "contactId")).trim();
        if (addressbookID == null)
        	return false;
        
        /* normalize address */
        addressbookID = addressbookID.trim().toLowerCase();
        
        // A deleted contact leaves both memory and the database, and returning false means no
        // progress event fires for it.
        boolean isDeleted = Boolean.parseBoolean(XmlUtils.getText(XmlUtils.findChild(contact, "fDeleted")));
        
        if (isDeleted) {
        	removeContactByAddressBookId(addressbookID);
        	db.removeContact(addressbookID);
            return false;
        }
    	
        Element contactInfoEl = XmlUtils.findChild(contact, "contactInfo");
        // The table is empty when the contact has no annotations element, so the lookups below
        // just return null.
        Hashtable<String, String> annotations = getAnnotations(
        		XmlUtils.findChild(contactInfoEl, "annotations"));

        String contactType = XmlUtils.getText(XmlUtils.findChild(contactInfoEl, "contactType"));
        String contactDisplayName = XmlUtils.getText(XmlUtils.findChild(contactInfoEl, "displayName"));
        String CID = XmlUtils.getText(XmlUtils.findChild(contactInfoEl, "CID"));
        
        // The entry of type "Me" is the account owner: its display name and CID are stored as
        // owner data and it never becomes a contact.
        if ("Me".equalsIgnoreCase(contactType)) {
        	// this entry represent the owner of the account being used
        	db.saveOwnerDisplayName(contactDisplayName);
        	db.saveOwnerCID(CID);
            
        	// check roaming 
            String roaming = annotations.get("MSN.IM.RoamLiveProperties");
            // Only when RoamLiveProperties is "1" is the expression's last change date stored as
            // the owner's roaming date.
            if ("1".equals(roaming)) {
            	String lastChanged = annotations.get("Live.Profile.Expression.LastChanged");
            	db.saveOwnerRoamingDate(lastChanged);
            }
            
            return false;
        }        
        
        // Null means no passport name, no messenger-enabled email or phone and no Facebook handle,
        // so the entry cannot be keyed and is skipped.
        ContactIDInfo contactInfo = getContactId(contactInfoEl);
        
        if (contactInfo == null)
        	return false;
        
        // Live.Shell.ContactType it used to know if is a facebook fan
        // so we must ignore it
        if (contactInfo.memberType == MemberType.FaceBookMember) { 
            // A Facebook member marked "Fan" in Live.Shell.ContactType is not a friend and is left
            // out of the list.
            String fbType = annotations.get("Live.Shell.ContactType");
            if ("Fan".equals(fbType))
                return false;
        }
        
        // Memory is checked first, then the database; a contact found only in the database takes
        // the update path below and is not put into contactsMap here.
        MsnContact abContact = contactsMap.get(addressbookID);
        if (abContact == null) 
        	abContact = db.fetchContactByAddressBookId(addressbookID);
        boolean isNewContact = (abContact == null);
        
        if (isNewContact) {
            abContact = MsnContact.createContact(addressbookID, contactInfo.memberId, contactInfo.memberType);
            // A new contact's list number comes from the membership role already stored for its
            // member id and type.
            abContact.setListNumber(db.getMemberRole(contactInfo.memberId, contactInfo.memberType));
        }
        
        String profileUrl = null, email = null;
        
        // display name
        if (contactInfo.memberType != MemberType.FaceBookMember) {
        	// The display name is set only when it differs from the member id, so an entry that
        	// just repeats the login keeps its earlier name.
        	if (!contactInfo.memberId.equals(contactDisplayName))
        		abContact.setDisplayName(contactDisplayName);
        	
        	// Each NetworkInfo with a non-empty UserTileURL sets the picture and stores the URL
        	// under its image hash, so with several the last one wins; the last ProfileURL found
        	// is kept the same way.
        	List<Element> networks = XmlUtils.findChildrenByChain(
            		contactInfoEl,	new String[]{"NetworkInfoList", "NetworkInfo"});
            if (networks != null)
        		for (Element network : networks) {
        			Element tile = XmlUtils.findChild(network, "UserTileURL");
        			if (tile != null) {
        				String url = XmlUtils.getText(tile);
        				if (url != null && !("".equals(url))) {
        					DisplayPicture picture = DisplayPicture.fromURL(url);
        					abContact.setDisplayPicture(picture);
        					db.saveContactImageURL(picture.getImageHash(), url);
        				}
        			}
        			Element profile = XmlUtils.findChild(network, "ProfileURL");
        			if (profile != null)
        				profileUrl = XmlUtils.getText(profile);
        		}

        } else {
        	// Facebook entries have no usable display name, so it is built as first name, a space,
        	// then last name.
        	String firstName = XmlUtils.getText(XmlUtils.findChild(contactInfoEl, "firstName"));
        	String lastName = XmlUtils.getText(XmlUtils.findChild(contactInfoEl, "lastName"));
        	abContact.setDisplayName(firstName + " " + lastName);
        	
        	List<Element> contactURLs = XmlUtils.findChildrenByChain(
        			contactInfoEl, new String[]{"URLs", "ContactURL"});
        	
        	for (Element contactURL : contactURLs) {
        		String urlName = XmlUtils.getText(XmlUtils.findChild(contactURL, "URLName"));
    			// Only the URL named "UserTile:XL" is used as the picture; other contact URLs are
    			// ignored.
    			if ("UserTile:XL".equals(urlName)) {
    				String url = XmlUtils.getText(XmlUtils.findChild(contactURL, "URL"));
    				if (url != null && !("".equals(url))) {
    					DisplayPicture picture = DisplayPicture.fromURL(url);
						abContact.setDisplayPicture(picture);
						db.saveContactImageURL(picture.getImageHash(), url);
    				}
    			}
        	}
        	
        	List<Element> contactEmails = XmlUtils.findChildrenByChain(
        			contactInfoEl, new String[]{"emails", "ContactEmail"});

        	// When there are several emails, email ends up holding the text of the last one.
        	for (Element cemail : contactEmails) {
        		email = XmlUtils.getText(XmlUtils.findChild(cemail, "email"));
        	}
        }
        
        // A missing AB.NickName sets the friendly name to null, clearing any nickname held before.
        String friendlyName = annotations.get("AB.NickName"); 
        abContact.setFriendlyName(friendlyName);
        
        // A new contact is always written to the database, but it goes into contactsMap only when
        // messenger enabled; an existing one is updated with the current flag.
        if (isNewContact) {
            db.addContact(abContact, CID, contactInfo.messengerEnabled);
            if (contactInfo.messengerEnabled)
            	addContact(abContact);
        }
        else
        	db.updateContact(abContact, contactInfo.messengerEnabled);
        
        // Profile URL and email are stored only when present and non-empty, and the email only for
        // Facebook members.
        if (profileUrl != null && !"".equals(profileUrl))
        	db.saveContactProfileURL(abContact, profileUrl);
        if (email != null && !"".equals(email) && 
        	abContact.getMemberType() == MemberType.FaceBookMember) {
        	((FacebookContact)abContact).setEmail(email);
        	db.saveContactEmail(abContact, email);
        }
        
        // Only messenger-enabled contacts get group membership from the reply.
        if (contactInfo.messengerEnabled)
        	processContactGroups(abContact, contactInfoEl);
        
    	return true;
    }
    
    /**
     * Result of getContactId: the member id chosen, the kind of id it is and whether the contact
     * counts as messenger enabled.
     */
    private class ContactIDInfo {
    	String memberId;
    	MemberType memberType;
    	boolean messengerEnabled;
    }
    
    /**
     * Picks the id in fixed order: passportName, else the first messenger-enabled email, else the
     * first messenger-enabled phone, else a Facebook handle. Example: no passportName, emails A
     * with isMessengerEnabled false and B with true gives id B, type EmailMember, enabled true.
     */
    private ContactIDInfo getContactId(Element contactInfo) {
    	ContactIDInfo memberInfo = null;
        // This isMessengerUser value survives only when passportName is present or the email and
        // phone lists are empty; the loops below overwrite it with each item's own flag.
        boolean messengerEnabled = Boolean.parseBoolean(
        		XmlUtils.getText(XmlUtils.findChild(contactInfo, "isMessengerUser")));
        String contactId = XmlUtils.getText(XmlUtils.findChild(contactInfo, "passportName"));
        MemberType contactType = MemberType.PassportMember;
        
        if (contactId == null) {
            // Emails
        	List<Element> emailContacts = XmlUtils.findChildrenByChain(
            		contactInfo, new String[]{"emails", "ContactEmail"});
            for (Element emailContact : emailContacts) {
                // The flag is overwritten on every pass, so when no email is enabled it ends as
                // false from the last one checked.
                messengerEnabled = "true".equals(
                		XmlUtils.getText(XmlUtils.findChild(emailContact, "isMessengerEnabled")));
                if (messengerEnabled) {
                    contactId = XmlUtils.getText(XmlUtils.findChild(emailContact, "email"));
                    contactType = MemberType.EmailMember;
                    break;
                }
            }
            
            if (contactId == null) {
                // Phones
            	List<Element> phones = XmlUtils.findChildrenByChain(
                		contactInfo, new String[]{"phones", "ContactPhone"});
                for (Element phone : phones) {
                    messengerEnabled = "true".equals(
                    		XmlUtils.getText(XmlUtils.findChild(phone, "isMessengerEnabled")));
                    if (messengerEnabled) {
                        contactId = XmlUtils.getText(XmlUtils.findChild(phone, "number"));
                        contactType = MemberType.PhoneMember;
                        break;
                    }
                }
            }
            
            if (contactId == null) {
            	// Facebook
            	Element sourceHandle = XmlUtils.findChild(contactInfo, "SourceHandle");
            	if (sourceHandle != null) {
            		String sourceId = XmlUtils.getText(XmlUtils.findChild(sourceHandle, "SourceID"));
            		// Only a SourceHandle whose SourceID is exactly "FB" gives a Facebook member,
            		// using ObjectID as the id.
            		if ("FB".equals(sourceId)) {
            			contactId = XmlUtils.getText(XmlUtils.findChild(sourceHandle, "ObjectID"));
        				contactType = MemberType.FaceBookMember;
            		}
            	}
            }
        }
        
        // Example: a Facebook handle with isMessengerUser false still gives messengerEnabled true;
        // with no id found at all, null is returned.
        if (contactId != null) {
        	memberInfo = new ContactIDInfo();
        	memberInfo.memberId = contactId;
        	memberInfo.memberType = contactType;
        	// Facebook contacts are always treated as messenger enabled
        	memberInfo.messengerEnabled = (messengerEnabled || 
        			contactType == MemberType.FaceBookMember);
        }
        
        return memberInfo;
    }
                
    /**
     * For ordinary contacts, ids under groupIds add the contact to those groups and ids under
     * groupIdsDeleted take it out, in that order, with the database updated for each; Facebook
     * members always go to the Facebook group instead.
     */
    private void processContactGroups(MsnContact newContact, Element contactInfo) {
        if (newContact.getMemberType() != MemberType.FaceBookMember) {
            List<Element> grIdsEls;
            MsnGroup group;
            
            Element groupsEl = XmlUtils.findChild(contactInfo, "groupIds");
            if(groupsEl != null) {
            	grIdsEls = XmlUtils.findChildren(groupsEl, "guid");
            	for (Element guid : grIdsEls) {
            		// As soon as any real group is listed the contact leaves the default group, so
            		// it never sits in both.
            		if (newContact.belongGroup(defaultGroup))
            			newContact.removeBelongGroup(defaultGroup);
            		group = getGroup(XmlUtils.getText(guid).trim());
            		newContact.addBelongGroup(group);
            		db.addContactToGroup(newContact, group);
            	}
            }
            
            groupsEl = XmlUtils.findChild(contactInfo, "groupIdsDeleted");
            if(groupsEl != null) {
            	grIdsEls = XmlUtils.findChildren(groupsEl, "guid");
            	for (Element guid : grIdsEls) {
            		group = getGroup(XmlUtils.getText(guid).trim());
            		newContact.removeBelongGroup(group);
            		db.removeContactFromGroup(newContact, group);
            	}
            }

            // A contact left with no group after the deletions falls back to the default group.
            if (newContact.getBelongGroups().length == 0)
            	newContact.addBelongGroup(defaultGroup);
        } else {
            // Creating the group first makes sure facebookGroup is not null before the contact is
            // added to it.
            createFacebookGroup();
            newContact.addBelongGroup(facebookGroup);
        }
    }
    
    /**
     * Creates the Facebook group on first need and registers it in groupsMap; later calls reuse
     * the same instance.
     */
    public void createFacebookGroup() {
        if (facebookGroup == null) {
            facebookGroup = new FacebookGroup();
            addGroup(facebookGroup);
        }
    }
    
    /**
     * Builds a name-to-value table from the Annotation children; a repeated name keeps its last
     * value, and a null element gives an empty table.
     */
    public static Hashtable<String, String> getAnnotations(Element annotations) {
    	Hashtable<String, String> hashTable = new Hashtable<String, String>();
        if (annotations != null) {
        	List<Element> annotation = XmlUtils.findChildren(annotations, "Annotation");
        	String annotName, annotValue;
        	for (Element annot : annotation) {
        		annotName = XmlUtils.getText(XmlUtils.findChild(annot, "Name"));
        		annotValue = XmlUtils.getText(XmlUtils.findChild(annot, "Value"));
        		hashTable.put(annotName, annotValue);
        	}
        	return hashTable;
        }
        return hashTable;
    }
    
    /**
     * The address book's lastChange becomes the stored contacts version, which the next
     * synchronize sends in its request.
     */
    private void processAddressBookInformation(Element ab) {
        if (ab != null) {
            Element eLastChange = XmlUtils.findChild(ab, "lastChange");
            String lastChange = XmlUtils.getText(eLastChange);
            db.saveContactsVersion(lastChange);
        }
    }
    
    /**
     * True only when the reply parses, holds the named element in the AddressBook namespace and
     * that element has no child nodes. Example: an empty ABGroupDeleteResponse gives true; one
     * with a result child, or a fault reply without that element, gives false.
     */
    private boolean isCorrectABResponse(byte [] res, String body) {
        boolean result = false;
        Document doc = XmlUtils.createDocumentFromBuffer(res);
        if (doc != null) {
            Element response = XmlUtils.locateElement(doc.getDocumentElement(), body, "xmlns", "http://www.msn.com/webservices/AddressBook");
            if (response != null)
                if (response.getChildNodes().getLength() <= 0)
                    result = true;
        }
        return result;
    }
    
    /**
     * Removes the MsnContact contact from the contact list
     *
     * @param contact
     *            The contact to remove
     * @return true if the contact has been deleted, otherwise false
     */
    public boolean removeFriend(MsnContact contact) {
        // The server delete comes first; only after an empty reply is the contact taken out of
        // each of its groups and out of contactsMap, its database row updated as not messenger
        // enabled and the removal event fired.
        boolean result = false;
        try {
        	SoapAction action = new ABContactDelete(getTicketToken(), 
        			getCacheKey(), contact.getAddressBookId());
            byte [] res = soap.getResponseToByte(action);
            
            if (res != null && isCorrectABResponse(res, "ABContactDeleteResponse")) {
            	for (MsnGroup group : contact.getBelongGroups())
            		group.removeContact(contact);
            	removeContactByAddressBookId(contact.getAddressBookId());
            	db.updateContact(contact, false);
            	messenger.getEventDispatcher().fireContactRemoveCompleted(contact);
                result = true;
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Removes the MsnContact contact from the selected group
     *
     * @param contact
     *            The contact to remove from the group
     * @param group
     *            The group to delete the contact
     * @return true if the contact has been deleted, otherwise false
     */
    public boolean removeFriendFromGroup(MsnContact contact, MsnGroup group) {
        // There is no try/catch here, so an exception from the SOAP call goes to the caller
        // instead of giving false.
        boolean result = false;
        SoapAction action = new ABGroupContactDelete(getTicketToken(), 
        		getCacheKey(), contact.getAddressBookId(), group.getGroupId());
        byte [] res = soap.getResponseToByte(action);

        if (res != null && isCorrectABResponse(res, "ABGroupContactDeleteResponse")) {
        	group.removeContact(contact);
        	messenger.getEventDispatcher().fireContactRemoveFromGroupCompleted(contact, group);
            result = true;
        }
        
        return result;
    }
    
    public String getTicketToken() {
        // The ticket goes inside the XML of every SOAP request, so a raw "&" has to be escaped.
        // For example, "t=a&p=b" is sent as "t=a&amp;p=b".
        return messenger.getSession().getSSO().getContactTicket().replaceAll("&", "&amp;");
    }

    /**
     * Returns the key last stored by processServiceHeader; it is null until the server has sent
     * one.
     */
    public String getCacheKey() {
    	return db.getContactsCacheKey();
	}
    
    /**
     * Counts as done only when the reply holds ABGroupContactAddResult/guid with text; the contact
     * is then added to the group in memory only. Exceptions are not caught here.
     */
    public boolean addFriendToGroup(MsnContact contact, MsnGroup group) {
        boolean result = false;
        
    	SoapAction action = new ABGroupContactAdd(getTicketToken(), getCacheKey(), contact.getAddressBookId(), group.getGroupId());
    	byte [] res = soap.getResponseToByte(action);
        if(res != null) {
            Document doc = XmlUtils.createDocumentFromBuffer(res);
            // A reply that does not parse finds no response element, and the result stays false.
            Element el = doc == null ? null : XmlUtils.locateElement(doc.getDocumentElement(), "ABGroupContactAddResponse", 
                    "xmlns", "http://www.msn.com/webservices/AddressBook");
            Element e = XmlUtils.findChildByChain(el, new String[]{"ABGroupContactAddResult", "guid"});
            if(e != null) {
                String guid = XmlUtils.getText(e);
                if(guid != null) {
                	group.addContact(contact);
                	messenger.getEventDispatcher().fireContactAddInGroupCompleted(contact, group);
                	result = true;
                }
            }
        }   
        return result;
    }
    
    /**
     * This method is called by both AddContact and AcceptRequests.
     * 
     * @param contact
     *            The contact to include in the contact list
     */
    private void includeNewContact(MsnContact contact) {
        // Puts the contact in the default group, in contactsMap and in the database (with no CID,
        // as messenger enabled), adds it to the allow list, then sends an ADL message with the
        // contact to the messenger server.
        contact.addBelongGroup(defaultGroup);
        addContact(contact);
        db.addContact(contact, null, true);
        ab.getMembershipList().addMemberToList(contact, MembersRole.AL);
        OutgoingADL adl = new OutgoingADL();
        adl.setContact(contact);
		messenger.send(adl);
    }
    
    /**
     * This method is called by both AddContact and AcceptRequests.
     * 
     * @param contactGUID
     *            The address book id of the contact to add
     * @param contactID
     *            The contact to add
     * @param memberType
     *            The member type of the contact to add
     */
    private MsnContact createNewContact(String contactGUID, String contactID, MemberType memberType) {
        // Creates the contact with the given address book id, member id and type, includes it in
        // every list, and returns it for the caller's event.
        MsnContact newContact = MsnContact.createContact(contactGUID, contactID, memberType);
        includeNewContact(newContact);
        return newContact;
    }
    
    /**
     * The pending request is dropped only when removal from the PL role succeeds; a null request
     * or an exception gives false.
     */
    public boolean declineContactInvitation(MembershipRequest request) {
    	boolean result = false;
    	if (request != null) {
            try {
            	if (ab.getMembershipList().removeMemberFromList(request.getMemberId(), 
            			request.getMemberType(), MembersRole.PL)) {
            		ab.getMembershipList().removePendingRequest(request);
                    result = true;
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
    	}
    	return result;
    }
    
    /**
     * Exceptions anywhere in the steps below are swallowed and the method returns false, the same
     * as a null request or a failed call.
     */
    public boolean acceptContactInvitation(MembershipRequest request) {
    	boolean result = false;
    	if (request != null) {
            // 1 - add the user to contact list
            // 2 - accept the invitation in MSN auth server
            // 3 - add the user to active list
            
            try {
                // 1 - add the user to contact
            	String abID = db.getAddressBookId(request.getMemberCID());
            	// Recorded before abID can be filled from the server, so a contact the database
            	// already knew takes the update path later.
            	boolean existingContact = (abID != null);
                
            	if (abID == null) {
                    // Sends the owner's id, XML-escaped, in the slot where addFriend sends a
                    // display name.
                    SoapAction action = new ABContactAdd(getTicketToken(), getCacheKey(), 
                    		request.getMemberId(), StringUtils.xmlEscaping(messenger.getOwner().getId()));
                    byte [] res = soap.getResponseToByte(action);
                    
                    if (res == null)
                    	return false;
                    
                    Document doc = XmlUtils.createDocumentFromBuffer(res);
                    Element el = XmlUtils.locateElement(doc.getDocumentElement(), "ABContactAddResponse", 
                            "xmlns", "http://www.msn.com/webservices/AddressBook");
                    // When the add fails because the contact already exists, the fault's
                    // conflictObjectId gives the existing address book id, so the invitation can
                    // still be answered.
                    if (el == null) {
                    	// Error, contact already exists -> conflictObjectId will show the correct owner GUID
                    	Element conflict = XmlUtils.findChildByChain(doc.getDocumentElement(), 
                    			new String[]{"soap:Body", "soap:Fault", "detail", "additionalDetails", "conflictObjectId"});
                    	abID = XmlUtils.getText(conflict);
                    } else {
                        Element e = XmlUtils.findChildByChain(el, 
                                new String[]{"ABContactAddResult", "guid"});
                        abID = XmlUtils.getText(e);
                    }
            	}
                
                // Any non-null reply to the invite response counts as accepted; its body is not
                // checked.
                if (abID != null) {
                	SoapAction action = new ABInviteResponse(getTicketToken(), getCacheKey(), abID);
                	byte [] res = soap.getResponseToByte(action);
                	
                	if (res != null) {
	                    // 3 - process requests
                        ab.getMembershipList().removePendingRequest(request);
                        MsnContact contact;
                    	// An existing contact is read back from the database, marked messenger
                    	// enabled and included again; if the database returns null, no event fires
                    	// and the result stays false.
                    	if (existingContact) {
                    		contact = db.fetchContactByAddressBookId(abID);
                    		if (contact != null) {
                    			db.updateContact(contact, true);
                    			includeNewContact(contact);
                    		}
                    	} else
                    		contact = createNewContact(abID, request.getMemberId(), request.getMemberType());
                        
                        if (contact != null) {
                        	messenger.getEventDispatcher().fireContactAdded(contact);
                            result = true;
                        }
                	}
                }
            } catch (Exception e) {
            }
    	}
        
    	return result;
    }
    
    /**
     * Add a MsnContact to the user Contact List
     * 
     * @param contactId
     *            The contact to add
     * @param ownerName
     *            The display name of the contact
     * @return true if the contact has been added, otherwise false
     */
    public boolean addFriend(String contactId, String ownerName) {
        // Needs a non-null id that EmailValidator accepts; the display name defaults to the id,
        // and the new contact is always a PassportMember.
        boolean result = false;
        MsnContact newContact = null;
        if (contactId != null) {
			if (EmailValidator.validate(contactId)) {
				try {
					ownerName = ownerName == null ? contactId : ownerName;
					
                	SoapAction action = new ABContactAdd(getTicketToken(), 
                			getCacheKey(), contactId, StringUtils.xmlEscaping(ownerName));
                	byte [] res = soap.getResponseToByte(action);
                	
                	if (res != null) {
						Document doc = XmlUtils.createDocumentFromBuffer(res);
						Element el = XmlUtils.locateElement(doc.getDocumentElement(), "ABContactAddResponse", 
								"xmlns", "http://www.msn.com/webservices/AddressBook");
						if (el != null) {
							Element e = XmlUtils.findChildByChain(el, 
									new String[]{"ABContactAddResult", "guid"});
							if (e != null) {
								String guid = XmlUtils.getText(e);
								// The guid from the reply becomes the contact's address book id
								// and the key in contactsMap.
								newContact = createNewContact(guid, contactId, MemberType.PassportMember);
								messenger.getEventDispatcher().fireContactAdded(newContact);
	                            result = true;
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        return result;
    }
    
    /**
     * A group with the same id replaces the one already held; null is ignored.
     */
    public void addGroup(MsnGroup group) {
        if (group != null)
            groupsMap.put(group.getGroupId(), group);
    }
    
    /**
     * Creates a new Group in the ContactList
     * @param groupName The name of the group for the new group 
     * @return true if the group has been created, otherwise false
     */
    public boolean createGroup(String groupName) {
        // On success the group is only put into groupsMap; in this class the database gets groups
        // through processGroup during synchronize.
        boolean result = false;
        try {
        	SoapAction action = new ABGroupAdd(getTicketToken(), 
        			getCacheKey(), groupName);
        	byte [] res = soap.getResponseToByte(action);
            if (res != null) {
                Document doc = XmlUtils.createDocumentFromBuffer(res);
                Element response = XmlUtils.locateElement(doc.getDocumentElement(), 
                		"ABGroupAddResponse", "xmlns", "http://www.msn.com/webservices/AddressBook");
                Element e = XmlUtils.findChildByChain(response, 
                		new String[]{"ABGroupAddResult", "guid"});
                if (e != null) {
                    String guid = XmlUtils.getText(e);
                    MsnGroup group = new MsnGroup(guid, MsnGroup.GroupType.STANDARD);
                    group.setGroupName(groupName);
                    addGroup(group);
                    result = true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Removes a Group in the ContactList
     * @param groupId The id of the group to delete
     * @return true if the group has been deleted, otherwise false
     */
    public boolean removeGroup(String groupId) {
    	// Public removal always asks the server first.
    	return removeGroup(groupId, false);
    }
    
    /**
     * result starts as true, so a null id or the default group's id returns true with nothing
     * changed. With deleting true no request is sent and the group is dropped locally; otherwise
     * the group goes only when the reply is an empty ABGroupDeleteResponse, and a null reply
     * returns false.
     */
    private boolean removeGroup(String groupId, boolean deleting) {
        boolean result = true;
        if (groupId != null) {
            try {
            	if (!groupId.equals(defaultGroup.getGroupId())) {
	            	if (!deleting) {
	                	SoapAction action = new ABGroupDelete(getTicketToken(), 
	                			getCacheKey(), groupId);
	                	byte [] res = soap.getResponseToByte(action);
	                    if (res != null)
	                        result = isCorrectABResponse(res, "ABGroupDeleteResponse");
	                    else
	                    	return false;
	            	}
	            	
		            if (result)
		            	groupsMap.remove(groupId);
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Edits the name of a Group in the ContactList
     * @param groupId The id of the group to rename
     * @param NewGroupName The new name of the group 
     */
    public void renameGroup(String groupId, String NewGroupName) {
        // The local name changes only after an empty update reply; failures are printed or ignored
        // and nothing is returned to the caller.
        try {
        	SoapAction action = new ABGroupUpdate(getTicketToken(), 
        			getCacheKey(), groupId, NewGroupName);
        	byte [] res = soap.getResponseToByte(action);
            if (res != null) {
            	if (isCorrectABResponse(res, "ABGroupUpdateResponse")) {
	                MsnGroup group = getGroup(groupId);
	                if (group != null)
	                    group.setGroupName(NewGroupName);
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
    
    public boolean setContactFriendlyName(MsnContact contact, String newName) {
    	boolean result = false;
    	try {
    		SoapAction action = new ABContactUpdate(getTicketToken(), 
    				getCacheKey(), contact.getAddressBookId(), newName);
    		byte [] res = soap.getResponseToByte(action);
    		if (res != null) {
    			if (isCorrectABResponse(res, "ABContactUpdateResponse")) {
    				// An empty new name clears the nickname to null, the same state sync gives a
    				// contact without AB.NickName.
    				if ("".equals(newName))
    					contact.setFriendlyName(null);
    				else
    					contact.setFriendlyName(newName);
    				messenger.getEventDispatcher().fireContactFriendlyNameChanged(contact);
    				result = true;
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public MsnGroup getDefaultGroup() {
        return defaultGroup;
    }
    
    /**
     * Returns a sorted copy, so callers may change the list without touching groupsMap; order
     * comes from MsnGroup's natural ordering.
     */
    public List<MsnGroup> getGroups() {
        List<MsnGroup> groups = new ArrayList<MsnGroup>(groupsMap.size());
        groups.addAll(groupsMap.values());
        Collections.sort(groups);
        return groups;
    } 

    public FacebookGroup getFacebookGroup() {
        return facebookGroup;
    }
    
    public MsnGroup getGroup(String groupId) {
        return groupsMap.get(groupId);
    }
    
    /**
     * Returns the live values view of contactsMap, so later additions and removals show through
     * it.
     */
    public Collection<MsnContact> getContacts() {
        return contactsMap.values();
    }
    
    /**
     * Gets the contact by messenger id
     *
     * @param id               unique identifier of the contact to find
     * @param type             the type of member to find
     * @return The MsnContact contact representing this id, <code>null</code> if not found
     */
    public MsnContact getContactByMessengerId(String id, MemberType type) {
        // Null or empty ids give null; ordinary types are searched linearly in contactsMap and
        // then in the external contacts, matching both id and type, while MultiPartyMember is
        // looked up only among the multiparty sessions.
        MsnContact multiParty = null;
        if (id != null && !"".equals(id)) {
        	if (type != MemberType.MultiPartyMember) {
        		for (MsnContact contact : contactsMap.values()) {
        			if (contact.getId().equals(id))
        				if (contact.getMemberType().equals(type)) {
        					return contact;
        				}
        		}
        		for (MsnContact contact : externalContacts) {
        			if (contact.getId().equals(id))
        				if (contact.getMemberType().equals(type)) {
        					return contact;
        				}
        		}
        	} else if (type == MemberType.MultiPartyMember)
        		multiParty = multiPartySessions.get(id);
        }
        return multiParty;
    }
    
    /**
     * An external contact is a contact that is not contained in the contact list
     * 
     * @param id unique identifier of the contact
     * @param type the member type of the contact
     * @return created contact
     */
    public MsnContact addExternalContact(String id, MemberType type) {
    	// External contacts have no address book id and are kept apart from contactsMap; each call
    	// adds a new object, even for an id already present.
    	MsnContact contact = MsnContact.createContact(null, id, type);
    	externalContacts.add(contact);
    	return contact;
    }
    
    /**
     * The loop keeps the last match, so with duplicates each call removes only one of them.
     */
    public void removeExternalContact(String id, MemberType type) {
    	MsnContact contactFound = null;
    	for (MsnContact contact : externalContacts) {
			if (contact.getId().equals(id))
				if (contact.getMemberType().equals(type)) {
					contactFound = contact;
				}
		}
    	if (contactFound != null)
    		externalContacts.remove(contactFound);
    }
    
    /**
     * Returns the session already held for the id, or creates and registers a new one.
     */
    public MsnMultiParty addMultiPartyContact(String id) {
    	MsnMultiParty party;
    	if (!multiPartySessions.containsKey(id)) {
    		party = new MsnMultiParty(id);
    		multiPartySessions.put(id, party);
    	} else
    		party = multiPartySessions.get(id);
    	return party;
    }
    
    /**
     * Returns the removed session, or null when the id was not held.
     */
    public MsnMultiParty removeMultiPartyContact(String id) {
    	return multiPartySessions.remove(id);
    }
    
    /**
     * Exact key lookup; keys stored by sync are lower case, so a differently cased id is not
     * found.
     */
    public MsnContact getContactByAddressBookId(String guid) {
    	return contactsMap.get(guid);
    }
    
    /**
     * Counts contacts whose status is exactly OFFLINE.
     */
    public int getOfflineContactsSize() {
    	int count = 0;
        for (MsnContact contact : contactsMap.values()) 
        	if(contact.getStatus() == MsnUserStatus.OFFLINE)
        		count++;
        return count;
    }
    
    /**
     * Any status other than OFFLINE counts as online.
     */
    public int getOnlineContactsSize() {
    	int count = 0;
        for (MsnContact contact : contactsMap.values()) 
        	if(contact.getStatus() != MsnUserStatus.OFFLINE)
        		count++;
        return count;
    }
    
    /**
     * Returns a new sorted list of contacts not OFFLINE, using MsnContact's natural ordering.
     */
    public List<MsnContact> getOnlineContacts() {
        List<MsnContact> contactsList = new ArrayList<MsnContact>();
        for (MsnContact contact: contactsMap.values()) 
            if(contact.getStatus() != MsnUserStatus.OFFLINE)
                contactsList.add(contact);
        Collections.sort(contactsList);
        return contactsList;
    }
    
    /**
     * Same as getOnlineContacts but for OFFLINE contacts only.
     */
    public List<MsnContact> getOffLineContacts() {
        List<MsnContact> contactsList = new ArrayList<MsnContact>();
        for (MsnContact contact: contactsMap.values())
            if(contact.getStatus() == MsnUserStatus.OFFLINE)
                contactsList.add(contact);
        Collections.sort(contactsList);
        return contactsList;
    }
    
    /**
     * Returns a new sorted list of contacts whose isInList reports membership in the given role.
     */
    public List<MsnContact> getContactsInList(MembersRole list) {
    	List<MsnContact> contactsList = new ArrayList<MsnContact>();
    	for (MsnContact contact : contactsMap.values()) {
    		if (contact.isInList(list))
    			contactsList.add(contact);
    	}
    	Collections.sort(contactsList);
    	return contactsList;
    }
    
    public int getCurrentGroupCount() {
        return groupsMap.size();
    }
    
    /**
     * Keyed by address book id; a contact with the same id replaces the one held, and null is
     * ignored.
     */
    public void addContact(MsnContact contact) {
        if (contact != null)
        	contactsMap.put(contact.getAddressBookId(), contact);
    }
    
    /**
     * A null id is ignored, because ConcurrentHashMap.remove would throw on a null key.
     */
    public void removeContactByAddressBookId(String guid) {
        if (guid != null)
        	contactsMap.remove(guid);
    }
    
    public void removeContact(MsnContact contact) {
        if (contact != null)
        	removeContactByAddressBookId(contact.getAddressBookId());
    }
        
    @Override
    public String toString() {
    	StringBuilder buffer = new StringBuilder();
        buffer.append("[Groups]").append("\r\n").append(groupsMap.values()).append("\r\n");
        buffer.append("[Contacts]").append("\r\n").append(contactsMap.values());
        return buffer.toString();
    }

    private MsnMessenger messenger;
    
    /**
     * Set by the parser when a client fault arrives while a version was stored; synchronize reads
     * it and resets it before starting over.
     */
    private boolean clearedContacts = false;
    
    /**
     * Multiparty sessions by id, kept apart from contactsMap and reached only through the
     * multiparty methods.
     */
    private Map<String, MsnMultiParty> multiPartySessions = new ConcurrentHashMap<String, MsnMultiParty> ();
    
    /**
     * CopyOnWriteArrayList lets the lookup loops run while contacts are added or removed, each
     * loop seeing a snapshot.
     */
    private CopyOnWriteArrayList<MsnContact> externalContacts = 
    		new CopyOnWriteArrayList<MsnContact>();

	/**
	 * Shared SOAP sender from SoapRequest.getInstance(), used for every request in this class.
	 */
	private SoapRequest soap;
	
	/**
	 * Any parse failure is swallowed; elements handled before the failure keep their effect on the
	 * maps and the database.
	 */
	@Override
	public void processInput(InputStream response) {
		try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // do not resolve external entities of the server response
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            // Each sync reply gets a fresh handler, so no buffer or tag state carries over between
            // replies.
            SAXParser sp = spf.newSAXParser();
            sp.parse(response, new ContactListParser());
        } catch (Exception ex) {
        }
	}
	
	/**
	 * Rebuilds each Contact, Group, Ab, ServiceHeader or soap:Fault element as text, tags and
	 * attributes included, then parses that fragment as a small document and dispatches it.
	 */
	private class ContactListParser extends DefaultHandler {
		private static final String SERVICE_HEADER = "ServiceHeader";
		private static final String CONTACT = "Contact";
		private static final String GROUP = "Group";
		private static final String SOAP_FAULT = "soap:Fault";
		private static final String AB = "Ab";
		
		private final StringBuilder buffer;
		
		private String currentTag;
		
		private ContactListParser() {
			super();
			buffer = new StringBuilder();
			currentTag = null;
		}
		
		/**
		 * Names the elements whose whole subtree is captured and processed as one unit.
		 */
		private boolean mustSave(String qName) {
			return CONTACT.equals(qName) || 
				   GROUP.equals(qName) ||
				   SERVICE_HEADER.equals(qName) ||
				   AB.equals(qName) ||
				   SOAP_FAULT.equals(qName);
		}
		
		@Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// If one of these names opens while a capture is running, the buffer restarts from the
			// inner one and only the inner fragment is processed, since currentTag now names the
			// inner tag.
			if (mustSave(qName)) {
				buffer.setLength(0);
				currentTag = qName;
			}
			
			if (currentTag != null) {
				// Opening tags are written again with their qualified names and attributes so the
				// captured text keeps namespaces such as the soap prefix.
				buffer.append('<').append(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					buffer.append(' ').append(attributes.getQName(i)).append("=\"").
					append(attributes.getValue(i)).append('\"');
				}
				buffer.append('>');
			}
        }
		
		@Override
		public void characters(char [] buf, int offset, int len) throws SAXException {
			// SAX may split one text node across several calls; each piece is passed through
			// StringUtils.xmlScaping and appended in order.
			if (currentTag != null)
				buffer.append(StringUtils.xmlScaping(buf, offset, len));
		}
		
		@Override
        public void endElement(String uri, String localName, String qName) {
			Element element;
			Document doc;
			
			if (currentTag != null)
				buffer.append("</").append(qName).append('>');
			
			// The capture ends only at the closing tag whose name matches currentTag, and
			// currentTag is cleared first so text after it is not collected.
			if (qName.equals(currentTag)) {
				currentTag = null;
				doc = null;
				try {
					// If the fragment does not parse, doc stays null and the element is skipped
					// without an error.
					doc = XmlUtils.createDocumentFromBuffer(buffer.toString().getBytes("UTF-8"));
				} catch (Exception ex) {}
				
				element = doc != null ? doc.getDocumentElement() : null;
				if (element != null) {				
					// Each handler runs in its own try block, so a bad contact or group is skipped
					// and the rest of the reply is still processed.
					if (CONTACT.equals(qName)) {
						try {
							// Only a contact actually added or updated raises the progress event.
							if (processContactInformation(element))
								messenger.getEventDispatcher().fireContactSyncProgress();
						} catch (Exception ex) {}
					} else if (GROUP.equals(qName)) {
						try {
							processGroup(element);
						} catch (Exception ex) {}
					} else if (AB.equals(qName)) {
						try {
							processAddressBookInformation(element);
						} catch (Exception e) {}
					} else if (SERVICE_HEADER.equals(qName)) {
						try {
							processServiceHeader(element);
						} catch (Exception e) {}
					} else if (SOAP_FAULT.equals(qName)) {
						Element faultCode = XmlUtils.findChild(element, "faultcode");
						String faultCodeString = XmlUtils.getText(faultCode);
						// A soap:Client fault clears the stored version and sets clearedContacts,
						// but only when a version was stored, so synchronize starts over from an
						// empty list.
						if (faultCode != null && "soap:Client".equals(faultCodeString)) {
                            String currentVersion = MsnContactList.this.db.getContactsVersion();
                            if (currentVersion != null) {
                            	MsnContactList.this.db.saveContactsVersion(null);
                            	clearedContacts = true;
                            }
						}
					}
				}
			}
		}
	}
}
