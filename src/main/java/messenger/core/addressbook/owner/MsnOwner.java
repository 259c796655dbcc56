package messenger.core.addressbook.owner;

import java.io.FileNotFoundException;
import java.util.concurrent.ConcurrentHashMap;

import messenger.core.DisplayPicture;
import messenger.core.MsnObject;
import messenger.core.addressbook.AddressBook;
import messenger.core.addressbook.AddressBookDbAdapter;
import messenger.core.addressbook.ClientCapabilities;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserEndpoint;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.groups.FacebookGroup;
import messenger.core.addressbook.members.Member.MemberType;
import messenger.core.addressbook.soap.StorageGetProfile;
import messenger.core.addressbook.soap.StorageUpdateDocument;
import messenger.core.addressbook.soap.StorageUpdateProfile;
import messenger.core.impl.MsnMessenger;
import messenger.core.message.outgoing.OutgoingPUTOwner;
import messenger.core.message.outgoing.OutgoingPUTOwner.ChangeInfo;
import messenger.core.soap.SoapAction;
import messenger.core.soap.SoapRequest;
import messenger.core.util.GUID;
import messenger.core.util.HttpUtils;
import messenger.core.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represent owner of an instance of the messenger, including her
 * personal and network data (includes also the endpoint data). The owner of the
 * messenger is internally represent like a MsnUser
 * 
 * @see MsnUser
 */
public class MsnOwner extends MsnUser {

	private static final String TAG = MsnOwner.class.getSimpleName();

	private boolean verified;
	private MsnMessenger messenger;
	private AddressBookDbAdapter db;
	private SoapRequest soap;
	private MsnPrivateEndpointData epData;

	public MsnOwner(String ownerEmail, MsnMessenger messenger,
			AddressBook addressBook) {
		super(ownerEmail);
		this.messenger = messenger;
		this.db = addressBook.getDatabaseHelper();
		this.soap = SoapRequest.getInstance();

		// This calls the overridden getOrCreateEndpoint, which creates the endpoint map when it is
		// still null. Creating this machine's entry here means getPrivateEndpointData never
		// returns null.
		this.epData = getOrCreateEndpoint(messenger.getMachineGUID());
		boolean showInMobile = messenger.getPreferences().getBoolean(
				"pref_show_in_mobile", true);
		this.epData.setIMCapabilities(ClientCapabilities
				.getDefaultClientIMCapabilities(showInMobile));
		this.epData.setPECapabilities(ClientCapabilities
				.getDefaultClientPECapabilities());
		this.epData.setName(messenger.getMachineName());
		this.epData.setClientType(1);
		this.epData.setIdle(false);
	}

	/**
	 * Gets the privates endpoint data created for this instance of the
	 * messenger
	 * 
	 * @return Object that represents the private endpoint information of this
	 *         instance of the messenger.
	 */
	public MsnPrivateEndpointData getPrivateEndpointData() {
		return this.epData;
	}

	/**
	 * Gets the privates endpoint data of all known instances of the messenger
	 * 
	 * @return Array of MsnPrivateEndpointData objects.
	 * @see MsnPrivateEndpointData
	 */
	public MsnPrivateEndpointData[] getAllPrivateEndpointData() {
		// This returns a copy, so changing the array does not change the endpoints.
		MsnPrivateEndpointData[] epsData = new MsnPrivateEndpointData[this.endpoints
				.size()];
		this.endpoints.values().toArray(epsData);
		return epsData;
	}

	/**
	 * Removes the private information of the endpoint associated to the
	 * specified GUID.
	 * 
	 * @param guid
	 *            Guid of the instance of the messenger.
	 */
	public void removeEndpoint(GUID guid) {
		if (endpoints != null) {
			boolean changes = false;
			// The event fires only when an entry was really removed.
			if (endpoints.containsKey(guid)) {
				changes = true;
				this.endpoints.remove(guid);
			}
			if (changes) {
				messenger.getEventDispatcher()
						.fireOwnerPrivateEndPointDataChanged();
			}
		}
	}

	/**
	 * Removes all endpoints, except for the current instance of the messenger.
	 */
	@Override
	public void clearEndpoints() {
		if (endpoints != null) {
			boolean changes = false;
			// Removing during the loop relies on the map being a ConcurrentHashMap, as
			// getOrCreateEndpoint creates it; a plain HashMap would throw
			// ConcurrentModificationException.
			for (GUID epGUID : endpoints.keySet()) {
				// This machine's entry is kept so that epData stays in the map.
				if (!epGUID.equals(messenger.getMachineGUID())) {
					endpoints.remove(epGUID);
					changes = true;
				}
			}
			if (changes) {
				messenger.getEventDispatcher()
						.fireOwnerPrivateEndPointDataChanged();
			}
		}
	}

	/**
	 * Obtains the information from the local database
	 */
	public void initialize() {
		// Synchronize first so the database values read below already hold the roaming profile.
		// The roaming display name wins over the local one.
		synchronize();
		String displayName;
		String roamingDisplayName = db.getOwnerRoamingDisplayName();
		displayName = db.getOwnerDisplayName();
		if (roamingDisplayName == null) {
			roamingDisplayName = displayName;
		}
		super.setDisplayName(roamingDisplayName);
		setPersonalMessage(db.getOwnerPersonalMessage());
		String msnObject = db.getOwnerMsnObject();
		if (msnObject != null) {
			MsnObject object = MsnObject.parseMsnObject(msnObject);
			super.setDisplayPicture(new DisplayPicture(object));
		}
		// The field is set directly, so the Facebook handling in setStatus does not run here.
		this.status = messenger.getInitUserStatus();
	}

	/**
	 * Notifies others users that a information of the owner has changed, so
	 * that it can be synchronized.
	 */
	public void putOwnerInitialInformation() {
		// super.setStatus skips this class's Facebook handling.
		super.setStatus(messenger.getInitUserStatus());
		OutgoingPUTOwner put = new OutgoingPUTOwner(messenger.getSession(),
				ChangeInfo.ALL);
		messenger.send(put);
	}

	/**
	 * Notifies others users that a information of the owner has changed, so
	 * that it can be synchronized.
	 * 
	 * @param change
	 *            One of the ChangeInfo values indicating which parts of the
	 *            information are modified.
	 */
	public void putOwnerChangesInformation(ChangeInfo change) {
		OutgoingPUTOwner put = new OutgoingPUTOwner(messenger.getSession(),
				change);
		messenger.send(put);
	}

	public void synchronize() {
		if (hasRoamingProfile()) {
			String ownerVersion = db.getOwnerVersion();
			String ownerRoamingDate = db.getOwnerRoamingDate();

			// Si no hay fecha de roaming disponible entonces no hay perfil roaming
			if (ownerRoamingDate != null && !ownerRoamingDate.equals(ownerVersion)) {
				messenger.getEventDispatcher().fireRoamingProfileSyncStarted();
				try {
					// The storage ticket is put inside the SOAP XML body, so a raw ampersand must
					// be escaped: a ticket "t=1&p=2" is sent as "t=1&amp;p=2".
					String ticketToken = messenger
							.getSession().getSSO().getStorageTicket()
							.replaceAll("&", "&amp;");

					SoapAction soapAction = new StorageGetProfile(ticketToken, getCID());

					Document profile = XmlUtils
							.createDocumentFromBuffer(soap.getResponseToByte(
									soapAction));
					
					if (profile == null) {
						return;
					}

					Element soapHeader = XmlUtils.findChild(
							profile.getDocumentElement(), "soap:Header");

					if (soapHeader != null) {
						Element cacheHeader = XmlUtils.findChild(soapHeader,
								"AffinityCacheHeader");
						String cacheKeyValue = XmlUtils.getText(XmlUtils
								.findChild(cacheHeader, "CacheKey"));

						// The cache key is read back by the profile and photo update requests.
						db.saveOwnerCacheKey(cacheKeyValue);
					}

					Element resultElement = XmlUtils.locateElement(profile
							.getDocumentElement(), "GetProfileResponse",
							"xmlns",
							"http://www.msn.com/webservices/storage/2008");

					if (resultElement != null) {
						Element profileElement = XmlUtils
								.findChild(resultElement, "GetProfileResult");
						String resourceIDValue = XmlUtils.getText(XmlUtils
								.findChild(profileElement, "ResourceID"));

						// This resource ID identifies the profile in later StorageUpdateProfile
						// requests.
						db.saveOwnerProfileResourceId(resourceIDValue);

						Element expressionProfile = XmlUtils.findChild(
								profileElement, "ExpressionProfile");
						String roamingDisplayName = XmlUtils
								.getText(XmlUtils
										.findChild(expressionProfile, "DisplayName"));

						db.saveOwnerRoamingDisplayName(roamingDisplayName);
						setDisplayName(roamingDisplayName);

						String roamingPersonalMessage = XmlUtils.getText(XmlUtils
								.findChild(expressionProfile, "PersonalStatus"));

						db.saveOwnerPersonalMessage(roamingPersonalMessage);
						setPersonalMessage(roamingPersonalMessage);

						Element photo = XmlUtils.findChild(expressionProfile,
								"Photo");
						if (photo != null) {
							String photoResourceIDValue = XmlUtils
									.getText(XmlUtils.findChild(photo,
											"ResourceID"));

							// This resource ID identifies the photo document in later
							// StorageUpdateDocument requests.
							db.saveOwnerPhotoResourceId(photoResourceIDValue);

							String photoURL = XmlUtils
									.getText(XmlUtils
											.findChildByChain(
													photo,
													new String[] {
															"DocumentStreams",
															"DocumentStream",
															"PreAuthURL" }));

							String preAuthURL = db.getOwnerPreAuthURL();

							// Download only when the photo URL changed. The URL is saved even when
							// the download gave nothing, so the same URL is not tried again until
							// the server reports a new one.
							if (!photoURL.equals(preAuthURL)) {
								byte[] dpBuffer = null;
								try {
									dpBuffer = HttpUtils.downloadFromURL(
											photoURL);
								} catch (FileNotFoundException e) {

								}
								if (dpBuffer != null) {
									MsnObject object = MsnObject.getInstance(
											getId(), dpBuffer);
									object.setURL(photoURL);
									db.saveOwnerMsnObject(object.toString());
									displayPicture = new DisplayPicture(object);
									messenger.getCache().saveTile(
											displayPicture.getImageHash(),
											dpBuffer);
									messenger
											.getAddressBook()
											.getDatabaseHelper()
											.saveContactImageURL(
													displayPicture
															.getImageHash(),
													photoURL);
								}
								preAuthURL = photoURL;
								db.saveOwnerPreAuthURL(preAuthURL);
							}
						}

						// The version is saved only after a GetProfileResponse was read; if it is
						// missing or parsing throws, the next synchronize fetches the profile
						// again.
						db.saveOwnerVersion(getRoamingProfileDate());
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This is fired after an early return or a caught exception too, so listeners
					// see the end of the sync.
					messenger.getEventDispatcher().fireRoamingProfileSyncCompleted();
				}
			}
		}
	}

	public MsnMessenger getMessenger() {
		return this.messenger;
	}

	/**
	 * Indicates if this instance of the messenger is verified or not.
	 * 
	 * @return True if the instance of the message is verified.
	 * 
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Modifies the display name of the messenger owner.
	 * 
	 * @param displayName
	 *            New display name
	 */
	public void changeDisplayName(String displayName) {
		if (displayName != null && !displayName.equals(getDisplayName())) {
			// A null argument is ignored. An empty name clears the display name, which is then
			// stored and sent as null.
			super.setDisplayName("".equals(displayName) ? null : displayName);
			db.saveOwnerDisplayName(getDisplayName());
			putOwnerChangesInformation(ChangeInfo.PE);
			messenger.getEventDispatcher().fireOwnerDisplayNameChanged();
			// The local change and the PUT are done before this. The roaming update runs on its
			// own thread, and its outcome does not undo them.
			updateLiveProfile();
		}
	}

	/**
	 * Modifies the personal message of the messenger owner.
	 * 
	 * @param personalMessage
	 *            New personal message
	 */
	public void changePersonalMessage(String personalMessage) {
		if (personalMessage != null
				&& !personalMessage.equals(getPersonalMessage())) {
			super.setPersonalMessage(personalMessage);
			db.saveOwnerPersonalMessage(getPersonalMessage());
			putOwnerChangesInformation(ChangeInfo.PE);
			messenger.getEventDispatcher().fireOwnerPersonalMessageChanged();
			updateLiveProfile();
		}
	}

	private void updateLiveProfile() {
		if (hasRoamingProfile()) {
			// Network calls run off the caller's thread. Failures are swallowed, so the completed
			// event always follows the started event.
			new Thread() {
				public void run() {
					messenger.getEventDispatcher()
							.fireRoamingProfileUpdateStarted();
					try {
						String ticketToken = messenger
								.getSession().getSSO().getStorageTicket()
								.replaceAll("&", "&amp;");

						SoapAction soapAction = new StorageUpdateProfile(ticketToken,
								db.getOwnerCacheKey(), getDisplayName(),
								getPersonalMessage(), db
										.getOwnerProfileResourceId());

						byte[] res = soap.getResponseToByte(soapAction);

						Document doc = XmlUtils.createDocumentFromBuffer(res);
						if (doc != null) {
							Element response = XmlUtils.locateElement(doc
									.getDocumentElement(),
									"UpdateProfileResponse", "xmlns",
									"http://www.msn.com/webservices/storage/2008");
							if (response != null) {
								response.getChildNodes().getLength();
							}
						}
					} catch (Exception e) {

					}
					
					messenger.getEventDispatcher()
					.fireRoamingProfileUpdateCompleted();
				}
			}.start();
		}
	}

	private void updateLivePhoto(final byte[] imageBuffer) {
		if (hasRoamingProfile()) {
			new Thread() {
				public void run() {
					// With a null buffer no request is made and no event is fired.
					if(imageBuffer != null) {
						messenger.getEventDispatcher()
								.fireRoamingProfileUpdateStarted();
						try {
							String ticketToken = messenger
									.getSession().getSSO().getStorageTicket()
									.replaceAll("&", "&amp;");

							SoapAction soapAction = new StorageUpdateDocument(ticketToken,
									db.getOwnerCacheKey(), db
											.getOwnerPhotoResourceId(), "image/png",
									imageBuffer);

							byte[] res = soap.getResponseToByte(soapAction);

							Document doc = XmlUtils.createDocumentFromBuffer(res);
							if (doc != null) {
								Element response = XmlUtils.locateElement(doc
										.getDocumentElement(),
										"UpdateDocumentResponse", "xmlns",
										"http://www.msn.com/webservices/storage/2008");
								if (response != null) {
									response.getChildNodes().getLength();
								}
							}
						} catch (Exception e) {

						}
						messenger.getEventDispatcher()
								.fireRoamingProfileUpdateCompleted();
					}
				}
			}.start();
		}
	}

	/**
	 * Modifies the status of the messenger owner
	 * 
	 * @param status
	 *            New status
	 */
	public void changeStatus(MsnUserStatus status) {
		// Null, OFFLINE and the current status are ignored, so changeStatus never takes the owner
		// offline.
		if (status != null && status != MsnUserStatus.OFFLINE
				&& status != getStatus()) {
			super.setStatus(status);
			putOwnerChangesInformation(ChangeInfo.IM);
		}
	}
	
	/* (non-Javadoc)
	 * @see messenger.core.addressbook.MsnUser#setStatus(messenger.core.addressbook.MsnUserStatus)
	 */
	@Override
	public void setStatus(MsnUserStatus status) {
		// HIDE only disconnects Facebook and keeps it signed in. OFFLINE signs it out. Any other
		// status signs it in again when needed.
		super.setStatus(status);
		
		FacebookGroup fb = messenger.getAddressBook().getContactList().getFacebookGroup();
		
		if(fb != null) {
			if(status == MsnUserStatus.HIDE) {
				if(fb.isConnected()) {
					fb.setConnected(false);
					messenger.getEventDispatcher().fireNetworkSateChanged();
				}
			} else if(status == MsnUserStatus.OFFLINE) {
				if(fb.isSignedIn()) {
					fb.setSignedIn(false);
					messenger.getEventDispatcher().fireNetworkSateChanged();
				}
			} else {
				if(!fb.isSignedIn()) {
					messenger.getAddressBook().signInFacebook();
				}
			}
		}
	}

	/**
	 * Placeholder for the 'current media' (now playing) value; does nothing.
	 * 
	 * @param currentMedia
	 */
	public void changeCurrentMedia(String currentMedia) {
		
	}
	
	/**
	 * Placeholder for the 'current media' (now playing) value; does nothing.
	 * 
	 * @param title
	 * @param artist
	 * @param album
	 * @param trackID
	 */
	public void changeCurrentMedia(String title, String artist, String album, GUID trackID) {
		
	}

	/**
	 * Modifies the display picture of the messenger owner and notifies the
	 * change to the other users.
	 * 
	 * @param imageBuffer
	 *            Buffer with the image informed. The buffer should not be
	 *            altered because it is used directly.
	 */
	public void changeDisplayPicture(byte[] imageBuffer) {
		if (imageBuffer != null) {
			MsnObject msnObject = MsnObject
					.getInstance(getId(), imageBuffer);
			// An equal MsnObject means the same picture, so nothing is saved or sent.
			if (getDisplayPicture() == null
					|| !msnObject.equals(getDisplayPicture()
							.getMsnObject())) {
				super.setDisplayPicture(new DisplayPicture(msnObject));
				db.saveOwnerMsnObject(msnObject.toString());
				messenger.getCache()
						.saveTile(msnObject.getSha1d(), imageBuffer);
				messenger.getEventDispatcher()
						.fireOwnerDisplayPictureChanged();
				// The upload is asynchronous. The PUT below is sent without waiting for it to
				// finish.
				updateLivePhoto(imageBuffer);
				
				putOwnerChangesInformation(ChangeInfo.PE);
			}
		}

	}

	@Override
	public String toString() {
		return "MsnOwner: [String] " + getId() + " [DisplayName] "
				+ getDisplayName() + " [Status] " + getStatus();
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * This sets the field only. Nothing is saved, sent or announced.
	 */
	public void setInitPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}
	
	@Override
	public String getDisplayName() {
		return this.displayName;		
	}

	@Override
	public String getPersonalMessage() {
		return this.personalMessage;
	}
		
	/**
	 * This bypasses the database save, the PUT and the events done by changeDisplayName.
	 */
	public void fSetDisplayName(String displayName) {
		super.setDisplayName(displayName);
	}
	
	public void fSetStatus(MsnUserStatus status) {
		super.setStatus(status);
	}
	
	public String getCID() {
		return this.db.getOwnerCID();
	}
	
	/**
	 * The owner has a roaming profile only when a roaming date is stored.
	 */
	public boolean hasRoamingProfile() {
		return (this.db.getOwnerRoamingDate() != null); 
	}
	
	public String getRoamingProfileDate() {
		return this.db.getOwnerRoamingDate();
	}
	
	@Override
	public boolean isMessengerOwner() {
		return true;
	}
	
	@Override
	public MemberType getMemberType() {
		return MemberType.PassportMember;
	}
	
	@Override
	protected void checkEndpointForDelete(MsnUserEndpoint endpoint) {
		if (endpoints != null && endpoint != null) {
			// The current machine's endpoint is never removed. Others go only once both capability
			// sets are null.
			if (!messenger.getMachineGUID().equals(endpoint.getGUID())) {
				if (endpoint.getIMCapabilities() == null && endpoint.getPECapabilities() == null) {
					endpoints.remove(endpoint.getGUID());
					messenger.getEventDispatcher().fireOwnerPrivateEndPointDataChanged();
				}
			}
		}
	}

	/**
	 * An unknown GUID gets a new entry. The event fires even when the values did not change.
	 */
	public void setEndpointPrivateData(GUID guid, String epName, int clientType,
			boolean idle, MsnUserStatus status) {
		MsnPrivateEndpointData ep = getOrCreateEndpoint(guid);
		ep.setName(epName);
		ep.setClientType(clientType);
		ep.setIdle(idle);
		ep.setStatus(status);
		messenger.getEventDispatcher().fireOwnerPrivateEndPointDataChanged();
	}

	public void removeEndpointPrivateData(GUID guid) {
		if (endpoints != null && endpoints.containsKey(guid)) {
			endpoints.remove(guid);
			messenger.getEventDispatcher().fireOwnerPrivateEndPointDataChanged();
		}
	}
	
	@Override
	protected MsnPrivateEndpointData getOrCreateEndpoint(GUID guid) {
		// Lazy creation is needed because the constructor calls this before anything else fills
		// the map.
		if(endpoints == null) {
			endpoints = new ConcurrentHashMap<>();
		}
		
		MsnPrivateEndpointData ep = (MsnPrivateEndpointData) endpoints.get(guid);
		if (ep == null) {
			ep = new MsnPrivateEndpointData(guid);
			endpoints.put(guid, ep);
		}
		return ep;
	}
	
	@Override
	public String getEmail() {
		return getId();
	}
}
