package messenger.core.addressbook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messenger.core.DisplayPicture;
import messenger.core.addressbook.members.Member;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.GUID;

/**
 * Represents an generic "messenger user" used to store information about the
 * displayName, personal message, display picture, status and endpoints.
 */
public abstract class MsnUser {

	private static final String TAG = "MsnUser";
	
	/**
	 * The human readable name of this user.
	 */
	protected String displayName;

	/**
	 * The personal (free) text message of this user.
	 */
	protected String personalMessage;

	/**
	 * The current media of this user.
	 */
	protected String currentMedia = null;

	/**
	 * Indicates the status.
	 */
	protected MsnUserStatus status;

	/**
	 * The display picture of this user.
	 */
	protected DisplayPicture displayPicture;

	/**
	 * The unique identifier of this user, stored in lower case.
	 */
	protected final String id;
	
	/**
	 * Null until the first endpoint is added, and set back to null by clearEndpoints. Every reader
	 * must allow for null. Being a ConcurrentHashMap, it rejects a null GUID with a
	 * NullPointerException.
	 */
	protected Map<GUID, MsnUserEndpoint> endpoints;
	
	/**
	 * Constructor.
	 *
	 * @param id
	 */
	public MsnUser(final String id) {
		// Stored in lower case, so ids differing only in case name the same user. A null id throws
		// here.
		this.id = id.toLowerCase();
		//set always as default offline
		this.status = MsnUserStatus.OFFLINE;
	}

	//-- PM management METHODS -------------------------------------------

	/**
	 * Get the client Personal Message. Personal message is a free text message.
	 * Can be an advice for a meeting or any other text.
	 *
	 * @return the personal message
	 */
	public String getPersonalMessage() {
		// Never null; an unset message reads as "".
		return (personalMessage!=null) ? personalMessage : "";
	}

	/**
	 * Sets the client Personal Message.
	 *
	 * @param msg the new personal message
	 */
	public void setPersonalMessage(String msg) {
		personalMessage = msg;
	}
	//--------------------------------------------------------------------

	//-- MEDIA MANAGEMENT -------------------------------------------
	/**
	 * Returns the current media.
	 *
	 * @return
	 */
	public String getCurrentMedia() {
		return currentMedia;
	}
	
	/**
	 * Sets this value.
	 *
	 * @param currentMedia current media string
	 */
	public void setCurrentMedia(String currentMedia) {
		this.currentMedia = currentMedia;
	}
	//--------------------------------------------------------------------

	//-- Display Image MANAGEMENT -------------------------------------------
	/**
	 * Sets the display picture of this user.
	 *
	 * @param displayPicture
	 */
	public void setDisplayPicture(DisplayPicture displayPicture) {
		this.displayPicture = displayPicture;
	}

	/**
	 * Returns the display picture of this user.
	 *
	 * @return
	 */
	public DisplayPicture getDisplayPicture() {
		return displayPicture;
	}
	//--------------------------------------------------------------------

	// STATE FIELD METHODS
	/**
	 * Gets the id
	 *
	 * @return Returns a String
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the name, or the id if no name is set
	 *
	 * @return Returns a String
	 */
	public String getDisplayName() {
		// Falls back to the id, so it is never null.
		return (displayName!=null) ? displayName : id;
	}

	/**
	 * Get the user status. Directly returns the status parameter variable state.
	 *
	 * @return The status of the user
	 */
	public MsnUserStatus getStatus() {
		return status;
	}
	//--------------------------------------------------------------------

	// STATE FIELD METHODS
	/**
	 * Sets the name
	 *
	 * @param value
	 *            The name to set
	 */
	public void setDisplayName(final String value) {
		displayName = value;
	}

	
	/**
	 * Sets the status of the user. A null status is ignored.
	 *
	 * @param value
	 *            The status of the user
	 */
	public void setStatus(final MsnUserStatus value) {
		if(value!=null) {
			status = value;
		}
	}
	//--------------------------------------------------------------------

	/**
	 * Return the endpoint of this user with the given GUID.
	 * @param guid
	 * @return MsnUserEndpoint
	 */
	protected MsnUserEndpoint getEndpoint(GUID guid) {
		if (endpoints != null) {
			return endpoints.get(guid);
		} else {
			return null;
		}
	}
	
	/**
	 * Return an array with all endpoints GUID's
	 * @return
	 */
	public GUID[] getEndpointGUIDs(){
		// Never null; with no endpoints the array is empty.
		GUID[] endpointsArray;
		if(endpoints!=null){
			endpointsArray = new GUID[endpoints.size()];
			endpoints.keySet().toArray(endpointsArray);
		} else {
			endpointsArray = new GUID[0];
		}
		return endpointsArray;
	}
	
	/**
	 * Check if we have endpoint data (either im or pe capabilities)
	 */
	public boolean containsEndpointData() {
		return endpoints != null && endpoints.size() > 0;
	}
	
	public int getEndpointsCount(){
		return (endpoints!=null) ? endpoints.size() : 0;
	}
	/**
	 * Get an existing endpoint of the user adding it before if its not yet there.
	 * @param guid
	 * @return
	 */
	protected MsnUserEndpoint getOrCreateEndpoint(GUID guid) {
		//lazy initialization
		if (endpoints == null) {
			endpoints = new ConcurrentHashMap<GUID, MsnUserEndpoint>();
		}
		//get existing endpoint or add a new one
		MsnUserEndpoint ep = endpoints.get(guid);
		if (ep == null) {
			ep = new MsnUserEndpoint(guid);
			endpoints.put(guid, ep);
		}
		return ep;
	}
	
	/**
	 * Set the client IM capabilities of the user in the endpoint specified.
	 * @param guid
	 * @param capabilities
	 * @param messenger
	 */
	public void setEndPointIMCapability(GUID guid, String capabilities, MsnMessenger messenger){
		//get existing endpoint or add a new one
		MsnUserEndpoint ep = getOrCreateEndpoint(guid);
		//parse capabilities to object
		ClientCapabilities cap = new ClientCapabilities(ClientCapabilities.CapabilityType.IM);
		cap.parseCapabilities(capabilities);
		ep.setIMCapabilities(cap);
		//notify listeners
		messenger.getEventDispatcher().fireContactEndPointDataChanged(this);
	}
	
	/**
	 * Set the client PE capabilities of the user in the endpoint specified.
	 * @param guid
	 * @param capabilities
	 * @param messenger
	 */
	public void setEndPointPECapability(GUID guid, String capabilities, MsnMessenger messenger){
		//get existing endpoint or add a new one
		MsnUserEndpoint ep = getOrCreateEndpoint(guid);
		//parse capabilities to object
		ClientCapabilities cap = new ClientCapabilities(ClientCapabilities.CapabilityType.PE);
		cap.parseCapabilities(capabilities);
		ep.setPECapabilities(cap);
		//notify listeners
		messenger.getEventDispatcher().fireContactEndPointDataChanged(this);
	}
	
	/**
	 * Remove IM capability from endpoint and deletes it if it has no more capabilities left
	 * @param guid
	 */
	public void removeEndPointIMCapability(GUID guid, MsnMessenger messenger){
		MsnUserEndpoint ep = getEndpoint(guid);
		if (ep != null) {
			ep.setIMCapabilities(null);
			checkEndpointForDelete(ep);
			//notify listeners
			messenger.getEventDispatcher().fireContactEndPointRemoved(this, guid, ClientCapabilities.CapabilityType.IM);
		}
	}
	
	/**
	 * Remove PE capability from endpoint and deletes it if it has no more capabilities left
	 * @param guid
	 */
	public void removeEndPointPECapability(GUID guid, MsnMessenger messenger){
		MsnUserEndpoint ep = getEndpoint(guid);
		if (ep != null) {
			ep.setPECapabilities(null);
			checkEndpointForDelete(ep);
			//notify listeners
			messenger.getEventDispatcher().fireContactEndPointRemoved(this, guid, ClientCapabilities.CapabilityType.PE);
		}
	}

	/**
	 * Drops an endpoint only when it has neither IM nor PE capabilities left.
	 */
	protected void checkEndpointForDelete(MsnUserEndpoint endpoint) {
		if (endpoints != null && endpoint != null) {
			if (endpoint.getIMCapabilities() == null && endpoint.getPECapabilities() == null) {
				endpoints.remove(endpoint.getGUID());
			}
		}
	}
	
	/**
	 * Has any endpoint IM capabilities?
	 * @return has IM capabilities?
	 */
	public boolean hasIMCapabilities() {
		boolean im = false;
		if (endpoints != null) {
			for(MsnUserEndpoint endpoint : endpoints.values()){
				im |= (endpoint.getIMCapabilities()!=null);
			}
		}
		return im;
	}
	
	public boolean hasIMCapabilities(GUID guid) {
		if (endpoints == null) {
			return false;
		}
		MsnUserEndpoint ep = endpoints.get(guid);
		return (ep!=null && ep.getIMCapabilities()!=null);
	}
	
	/**
	 * Has any endpoint PE capabilities?
	 * @return has PE capabilities?
	 */
	public boolean hasPECapabilities() {
		boolean pe = false;
		if (endpoints != null) {
			for(MsnUserEndpoint endpoint : endpoints.values()){
				pe |= (endpoint.getPECapabilities()!=null);
			}
		}
		return pe;
	}
	
	public boolean hasPECapabilities(GUID guid) {
		if (endpoints != null) {
			MsnUserEndpoint ep = endpoints.get(guid);
			return (ep!=null && ep.getPECapabilities()!=null);
		} else {
			return false;
		}
	}
	
	public void clearEndpoints() {
		if (endpoints != null) {
			endpoints.clear();
			endpoints = null;
		}
	}
	
	/**
	 * Has the capability any Endpoint, having any capabilities of the type 
	 * specified?
	 * @param capability
	 * @return has capability
	 */
	public boolean supportsIMCapability(ClientCapabilities.Capabilities capability) {
		boolean result = false;
		if (endpoints == null) {
			result = false;
		} else {
			for (MsnUserEndpoint endpoint : endpoints.values()) {
				ClientCapabilities IMCapabilities = endpoint.getIMCapabilities();
				if (IMCapabilities != null) {
					result |= IMCapabilities.isSupportCapability(capability);
				}
			}
		}
		return result;
	}
	
	/**
	 * Has the capability any Endpoint, having any capabilities of the type 
	 * specified?
	 * @param capability
	 * @return has capability
	 */
	public boolean supportsIMCapabilityEx(ClientCapabilities.CapabilitiesEx capability) { 
		boolean result = false;
		if (endpoints == null) {
			result = false;
		} else {
			for (MsnUserEndpoint endpoint : endpoints.values()) {
				ClientCapabilities IMCapabilities = endpoint.getIMCapabilities();
				if (IMCapabilities != null) {
					result |= IMCapabilities.isSupportCapabilityEx(capability);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Check if any endpoint contains a Mobile capability
	 */
	public boolean containsMobileEndpoint() {
		boolean result = false;
		if (endpoints == null) {
			result = false;
		} else {
			for (MsnUserEndpoint endpoint : endpoints.values()) {
				result |= endpoint.containsMobileEndpoint();
			}
		}
		return result;
	}
	
	/**
	 * True if any endpoint's IM capabilities have OnlineViaWebIM set.
	 */
	public boolean containsWebEndpoint() {
		boolean result = false;
		if (endpoints == null) {
			result = false;
		} else {
			for (MsnUserEndpoint endpoint : endpoints.values()) {
				result |= endpoint.containsWebEndpoint();
			}
		}
		return result;
	}
	
	/**
	 * Return current endpoints of contact.
	 */
	public List<MsnUserEndpoint> getEndpoints(){
		// Null when there are no endpoints, otherwise a new list. Changing that list does not
		// change the map.
		return (endpoints == null) ? null : new ArrayList<MsnUserEndpoint>(endpoints.values());
	}
	
	//abstract methods
	
	/**
	 * Returns the member type of the MsnUser 
	 */
	public abstract Member.MemberType getMemberType();
	
	/**
	 * Returns the Email ID of the MsnUser 
	 */
	public abstract String getEmail();
	
	/**
	 * Is the owner of the messenger?
	 */
	public abstract boolean isMessengerOwner();
}
