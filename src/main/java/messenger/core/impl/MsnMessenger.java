package messenger.core.impl;

import android.content.SharedPreferences;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.MsnObject;
import messenger.core.MsnProtocol;
import messenger.core.addressbook.AddressBook;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.circle.MsnMultiParty;
import messenger.core.addressbook.owner.MsnOwner;
import messenger.core.addressbook.owner.MsnPrivateEndpointData;
import messenger.core.buffer.DisplayPictureManager;
import messenger.core.chat.ChatFile;
import messenger.core.chat.ChatInvite;
import messenger.core.chat.ChatItem;
import messenger.core.chat.ChatThread;
import messenger.core.chat.ChatVoiceClip;
import messenger.core.chat.MessagesDbAdapter;
import messenger.core.chat.TransferInfo;
import messenger.core.event.EventDispatcher;
import messenger.core.message.MsnMessageChain;
import messenger.core.message.outgoing.MsnOutgoingMessage;
import messenger.core.message.outgoing.OutgoingDEL;
import messenger.core.message.outgoing.OutgoingDELMultiParty;
import messenger.core.message.outgoing.OutgoingOUT;
import messenger.core.message.outgoing.OutgoingPNG;
import messenger.core.message.outgoing.OutgoingPUTCreateMultiParty;
import messenger.core.message.outgoing.OutgoingPUTInviteMultiParty;
import messenger.core.message.outgoing.OutgoingSDGCloseWindow;
import messenger.core.message.outgoing.OutgoingSDGNudge;
import messenger.core.message.outgoing.OutgoingSDGText;
import messenger.core.message.outgoing.OutgoingSDGTyping;
import messenger.core.message.outgoing.OutgoingSDGVoiceClip;
import messenger.core.message.outgoing.OutgoingVER;
import messenger.core.p2p.P2PHandler;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.apps.P2PApplication;
import messenger.core.p2p.apps.P2PApplicationListener;
import messenger.core.p2p.apps.filetransfer.FileTransfer;
import messenger.core.p2p.apps.object.ObjectTransferListener;
import messenger.core.session.MsnSession;
import messenger.core.session.SessionAdapter;
import messenger.core.session.SocketConnection;
import messenger.core.util.GUID;

import services.MessengerService;
import services.MsnNotificationManager;

import util.wavaudio.Wav;

/**
 * This class represent the Messenger Client for a single Windows Live MSN account.
 * 
 * The MsnMessenger class provides many functions exposed by Talkdroid. The performed actions
 * rely on a MsnSession object that takes care of handling the network communications between clients and MSN servers.
 */
public class MsnMessenger implements ObjectTransferListener {

	private static final String TAG = "MsnMessenger";
	
	//account credentials
	private final String ownerID;
	private final String ownerPassword;
	private final String ownerMachineName;
	private final GUID ownerMachineGUID;
	private final MsnEmailData emailData;

	private final MessagesDbAdapter messagesDatabase;
	
	private final MessengerService service;
	private final P2PHandler p2pHandler;
	
	/**
	 * This object is responsible of handling network communications.
	 */
	protected MsnSession session;
	
	private MsnUserStatus ownerInitStatus = MsnUserStatus.ONLINE;
	private MsnProtocol[] supportedProtocol = MsnProtocol.getAllSupportedProtocol();
	private MsnProtocol actualMsnProtocol;

	private final MsnCache msnCache;
	private final SharedPreferences sprefs;
	private final List<MessengerStatus> status;
	private final MsnNotificationManager notificationManager;
	private final EventDispatcher eventDispatcher;
	private final Map<MsnUser, ChatThread> chatThreads = new ConcurrentHashMap<MsnUser, ChatThread>();
	private final P2PApplicationAdapter p2pApplicationAdapter; 
	
	private int XfrHopCount;
	private AddressBook addressbook;
	private int reconnections;
	private long reconnectionTime;
	
	/**
	 * 
	 * Messenger Status
	 * <br>It shows the current status that can be used to query the Messenger activity state.
	 *
	 */
	public enum MessengerStatus {
		SIGNING_IN,
		SIGNED_IN,
		RECONNECTING,
		SYNCHRONIZING_CONTACTS, 
		SYNCHRONIZING_MEMBERS,
		SYNCHRONIZING_PROFILE,		
		UPDATING_PROFILE	
	}
	
	public static final int LOGOUT_REASON_REQUESTED = 0;
	public static final int LOGOUT_REASON_UNEXPECTED = 1;
	public static final int LOGOUT_REASON_INVALID_LOGIN = 2;
	
	private class MessengerSessionListener extends SessionAdapter {

		@Override
		public void onConnectionEstablished(SocketConnection connection) {
			// A successful connection resets the retry counter, so the attempts limit applies to
			// each outage separately.
			reconnections = 0;
			eventDispatcher.fireSignInStarted();
			
			// VER is the first message sent on a new connection. It offers the list from
			// getSupportedProtocol.
			OutgoingVER ver = new OutgoingVER();
			ver.setSupportedProtocol(getSupportedProtocol());
			send(ver);
		}
		
		private void connectionLost() {
			eventDispatcher.fireSessionClosed();
			getMessengerService().stopWakeLock();
			eventDispatcher.fireLogout(MsnSession.DisconnectReason.CONNECTION_CLOSED);
		}
		
		private void reconnect() {
			
			eventDispatcher.fireSessionClosed();
			
			// An empty attempts preference means -1, which allows unlimited retries. reconnections
			// counts retries since the last established connection. For example, "3" retries at
			// counts 0, 1 and 2, and the fourth failure calls connectionLost.
			String txtMax = sprefs.getString("reconnection_preference_attempts", "");
			int max;
			if ("".equals(txtMax)) {
				max = -1;
			} else {
				max = Integer.parseInt(txtMax);
			}
			
			if (max != -1 && max <= reconnections) {
				connectionLost();
			} else {
				
				// The delay preference is in seconds and defaults to 15, which gives 15000 ms. An
				// empty value retries at once. The sleep blocks the calling thread for the whole
				// delay.
				String txtDelay = sprefs.getString("reconnection_preference_timeout", "15");
				int delay;
				if("".equals(txtDelay)) {
					delay = 0;
				} else {
					delay = Integer.parseInt(txtDelay) * 1000;				
				}
				
				// This is set before sleeping, so getReconnectionTime reports when the next
				// attempt starts, e.g. now + 15000.
				reconnectionTime = System.currentTimeMillis() + delay;
				// RECONNECTING is not removed here. While it is set, onConnectionError retries
				// again when reconnect_preference is on, instead of firing the exception.
				addMessengerStatus(MessengerStatus.RECONNECTING);
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// login() with no arguments also resets the transfer hop count and starts again
				// from the default server and port.
				reconnections++;				
				login();
			}
		}

		@Override
		public void onConnectionError(SocketConnection connection, Throwable e)
				throws Exception {
			if (isInState(MessengerStatus.RECONNECTING)) {
				if (sprefs.getBoolean("reconnect_preference", true)) {
					reconnect();
				}
			} else {
				eventDispatcher.fireSessionClosed();
				eventDispatcher.fireExceptionCaught(e);
			}
		}

		@Override
		public void onConnectionException(SocketConnection connection, Throwable e)
				throws Exception {
			// Only a signed-in session is restored. Contact statuses and owner endpoints are
			// cleared first, because they are rebuilt after sign-in.
			if (isInState(MessengerStatus.SIGNED_IN)) {
				addressbook.getContactList().clearContactStatus();
				getOwner().clearEndpoints();
				if (getOwner().getStatus() != MsnUserStatus.OFFLINE) {
					// Save the status before setting OFFLINE, so the next login comes back with
					// the same status. Saving it after the change would store OFFLINE, which
					// setInitUserStatus turns into HIDE.
					setInitUserStatus(getOwner().getStatus());
					getOwner().setStatus(MsnUserStatus.OFFLINE);
					eventDispatcher.fireOwnerStatusChanged();
				}
				
				if (sprefs.getBoolean("reconnect_preference", true)) {
					reconnect();
				} else {
					connectionLost();
				}
			} else {
				connectionLost();
			}
		}


		@Override
		public void onConnectionClosed(SocketConnection connection,
				MsnSession.DisconnectReason reason) throws Exception {
			eventDispatcher.fireLogout(reason);
			// On REDIRECT the account moves to another server, so the databases stay open. Any
			// other reason closes both, and nothing in this class reopens messagesDatabase.
			if (reason != MsnSession.DisconnectReason.REDIRECT) {
				if (!sprefs.getBoolean("chat_history_enabled", true)) {
					// chatThreads is a concurrent map, so closeChatThread can remove entries while
					// this loop walks values() without a ConcurrentModificationException. The
					// threads are closed before messagesDatabase.close() because closeChatThread
					// deletes thread tables when history is disabled.
					for (ChatThread chatThread : chatThreads.values()) {
						closeChatThread(chatThread.getThreadContact());
					}
				}
				messagesDatabase.close();
				addressbook.closeDatabase();
			}
		}
		
	}
	
	public P2PApplicationAdapter getApplicationAdapter() {
		return this.p2pApplicationAdapter;
	}

	
	/**
	 * Maps a P2P call id to its file chat item, so transfer callbacks can update that entry. The
	 * statuses written here are TRANSFER on accept, END_OK on finish, END_CANCELLED on cancel and
	 * END_FAILED on error. Finish, cancel and error drop the mapping, while accept keeps it.
	 */
	public class P2PApplicationAdapter implements P2PApplicationListener {
		
		/**
		 * Each single operation on the synchronized wrapper is atomic. A containsChatItem check
		 * followed by getChatItem is not atomic as a pair.
		 */
		private Map<String, ChatItem> appChatItems = Collections.synchronizedMap(new HashMap<String, ChatItem>());
		
		public void addChatItem(String appId, ChatItem chatItem) {
			this.appChatItems.put(appId, chatItem);
		}
		
		public void removeChatInfo(String appId) {
			this.appChatItems.remove(appId);
		}
		
		public ChatItem getChatItem(String appId) {
			return this.appChatItems.get(appId);
		}
		
		public boolean containsChatItem(String appId) {
			return this.appChatItems.containsKey(appId);
		}
		
		@Override
		public void applicationInivitationSent(P2PSession session,
				P2PApplication app) {
			app.getType();
		}

		@Override
		public void applicationInvitationReceived(P2PSession session, P2PApplication app) {
			// Only file transfers get a chat entry. Other application types are ignored.
			if (app.getType() == P2PApplication.ApplicationType.FileTransfer) {
				FileTransfer fileTransfer = (FileTransfer) app;
				
				ChatFile chatItem = new ChatFile(System.currentTimeMillis(), session.getRemote(), getOwner(), true, 
						new TransferInfo(session.getCallId(), fileTransfer.getFile(), fileTransfer.getFileTransferContext(), true));
				addIncomingMessage(chatItem);
				// The entry is added to the thread before it is registered under the call id, so
				// any later status callback finds it in a thread.
				this.addChatItem(session.getCallId(), chatItem);
				
			}
		}

		@Override
		public void applicationFinished(P2PSession session, P2PApplication app) {
			if (app.getType() == P2PApplication.ApplicationType.FileTransfer) {
				ChatFile chatFile = (ChatFile) getChatItem(session.getCallId());
				
				if (chatFile != null) {
					// getChatThread reopens a closed thread for the contact. The status-changed
					// handler below uses getChatThreadNoCreate, so progress updates never reopen
					// one.
					ChatThread chatThread = getChatThread(chatFile);
					if (chatThread != null) {
						chatFile.getInfo().setStatus(TransferInfo.END_OK);
						chatThread.updateChatItem(chatFile);
					}
					
					this.removeChatInfo(session.getCallId());
				}
			}
		}
		
		@Override
		public void applicationAccepted(P2PSession session, P2PApplication app) {
			if (app.getType() == P2PApplication.ApplicationType.FileTransfer) {
				ChatFile chatFile = (ChatFile) getChatItem(session.getCallId());
				if (chatFile != null) {
					ChatThread chatThread = getChatThread(chatFile);

					if (chatThread != null) {
						chatFile.getInfo().setStatus(TransferInfo.TRANSFER);
						chatThread.updateChatItem(chatFile);
					}
				}
			}
		}
		
		@Override
		public void applicationCancelled(P2PSession session, P2PApplication app) {
			if (app.getType() == P2PApplication.ApplicationType.FileTransfer) {
				
				ChatFile chatFile = (ChatFile) getChatItem(session.getCallId());
				
				if (chatFile != null) {
					ChatThread chatThread = getChatThread(chatFile);
					if (chatThread != null) {
						chatFile.getInfo().setStatus(TransferInfo.END_CANCELLED);
						chatThread.updateChatItem(chatFile);
					}
					
					this.removeChatInfo(session.getCallId());
				}
				
			}
		}
		
		@Override
		public void applicationError(P2PSession session, P2PApplication app) {
			if (app.getType() == P2PApplication.ApplicationType.FileTransfer) {
				
				ChatFile chatFile = (ChatFile) getChatItem(session.getCallId());
				
				if (chatFile != null) {
					ChatThread chatThread = getChatThread(chatFile);
					if (chatThread != null) {
						chatFile.getInfo().setStatus(TransferInfo.END_FAILED);
						chatThread.updateChatItem(chatFile);
					}
					
					this.removeChatInfo(session.getCallId());
				}
				
			}
		}

		@Override
		public void applicationStatusChanged(P2PSession session,
				P2PApplication app) {
			if (app.getType() == P2PApplication.ApplicationType.FileTransfer) {
				ChatFile chatFile = (ChatFile) getChatItem(session.getCallId());
				if (chatFile != null) {
					ChatThread chatThread = getChatThreadNoCreate(chatFile);
					if (chatThread != null) {
						chatThread.fireOnMessageUpdated(chatFile);
					}
				}
			}
		}
	}
	
	private void debugStatus() {
		StringBuilder statusText = new StringBuilder("MESSENGER STATUS: ");
		for (MessengerStatus status : this.status) {
			statusText.append(status.toString() + " ");
		}
	}
	
	public void addMessengerStatus(MessengerStatus status) {
		// The list is kept free of duplicates, so one remove clears a state. Several states can be
		// active at the same time.
		if (!this.status.contains(status)) {
			this.status.add(status);
		}
		
		debugStatus();
	}
	
	public void removeMessengerStatus(MessengerStatus status) {
		this.status.remove(status);
		debugStatus();
	}
	
	public void removeMessengerStatus() {
		this.status.clear();
		debugStatus();
	}
	
	public boolean isInState(MessengerStatus status) {
		return this.status.contains(status);
	}
	
	/**
	 * Create the Messenger object.
	 * Only login credentials is required.
	 * 
	 * @param userId The Messenger ID
	 * @param password The Messenger password
	 * @param machineName The machine name
	 * @param machineGUID The current client's machine GUID
	 * @param service The Messenger Service
	 */
	public MsnMessenger(String userId, String password, String machineName, GUID machineGUID, MessengerService service) {
		this.service = service;
		this.sprefs = service.getSharedPreferences();
		this.notificationManager = service.getNotificationManager();
		this.eventDispatcher = new EventDispatcher(this);
		
		this.p2pApplicationAdapter = new P2PApplicationAdapter();
		// The adapter is registered at construction, so every transfer callback reaches it from
		// the first session on.
		this.eventDispatcher.addApplicationListener(p2pApplicationAdapter);

		this.ownerID = userId;
		this.ownerPassword = password; 
		this.ownerMachineName = machineName;
		this.ownerMachineGUID = machineGUID;
		
		//cache is required first
		this.msnCache = new MsnCache(service.getApplicationContext(), this);
		
		//addressbook and messages database
		this.addressbook = new AddressBook(this, service.getApplicationContext());
		// This reads the cache's internal files directory, so it must follow the msnCache
		// creation.
		this.messagesDatabase = new MessagesDbAdapter(service.getApplicationContext(), msnCache.getInternalFilesDirectory(), this);

		// Copy-on-write, so iterating in debugStatus and isInState works while states are added or
		// removed.
		this.status = new CopyOnWriteArrayList<MsnMessenger.MessengerStatus>();
		
		this.emailData = new MsnEmailData(this);
		this.p2pHandler = new P2PHandler(this);
		
		this.messagesDatabase.open();
	}
	
	/**
	 * Returns the P2PHandler allowing to manage sessions and the registered applications
	 * 
	 * @return the P2PHandler
	 */
	public P2PHandler getP2PHandler() {
		return this.p2pHandler;
	}
	
	/**
	 * 
	 * @return the EmailData wrapper
	 */
	public MsnEmailData getEmailData() {
		return emailData;
	}
	
	/**
	 * @return the Messenger Service
	 */
	public MessengerService getMessengerService() {
		return this.service;
	}

	/**
	 * Return reconnection time if status is RECONNECTING
	 * @return timestamp in millis
	 */
	public long getReconnectionTime() {
		return reconnectionTime;
	}
	
	/**
	 * Return the main application notification manager.
	 * 
	 * @return {@link MsnNotificationManager}
	 */
	public MsnNotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	/**
	 * Return the application preferences manager.
	 * @return the SharedPreferences
	 */
	public SharedPreferences getPreferences() {
		return this.sprefs;
	}
	
	/**
	 * Return the application files cache manager.
	 * @return current cache
	 */
	public MsnCache getCache() {
		return this.msnCache;
	}
	
	/**
	 * Set the initial User status used when logging in.
	 * <br>N.B The MsnUserStatus.OFFLINE status is replaced by MsnUserStatus.HIDE
	 * 
	 * @param status The initial status
	 */
	public void setInitUserStatus(MsnUserStatus status) {
		if (MsnUserStatus.OFFLINE.equals(status)) {
			this.ownerInitStatus = MsnUserStatus.HIDE;
		} else {
			this.ownerInitStatus = status;
		}
	}
	
	/**
	 * Return the initial status used when logging in.
	 * 
	 * @return The current initial status.
	 */
	public MsnUserStatus getInitUserStatus() {
		return this.ownerInitStatus;
	}
	
	/**
	 * Return the machine GUID for this client.
	 * 
	 * @return The machine GUID for this client.
	 * 
	 */
	public GUID getMachineGUID() {
		return this.ownerMachineGUID;
	}
	 
	/**
	 * Return the machine name for this client.
	 * 
	 * @return The machine name for this client.
	 */ 
	public String getMachineName() {
		return this.ownerMachineName;
	}
	
	/**
	 * Return the user ID for the current client's owner.
	 * 
	 * @return The user ID for the current client's owner.
	 */
	public String getUserId() {
		return this.ownerID;
	}
	
	/**
	 * Return the password for the current client's owner.
	 * 
	 * @return The password for the current client's owner.
	 */
	public String getUserPassword() {
		return this.ownerPassword;
	}
	
	/**
	 * Return an instance of messages database.
	 * 
	 * @return the MessagesDbAdapter instance
	 */
	public MessagesDbAdapter getMessagesDatabase() {
		return this.messagesDatabase;
	}
	
	/**
	 * Return the current {@link EventDispatcher}.
	 * 
	 * @return  the current {@link EventDispatcher}.
	 */
	public EventDispatcher getEventDispatcher() {
		return this.eventDispatcher;
	}
	
	/**
	 * Return the actual connection state with the Notification Server.
	 * 
	 * @return True if the client is online
	 */
	public boolean isConnected() {
		// Requires a session created by login(). Before that, session is null.
		return session.isAvailable();
	}
	
	/**
	 * Return the number of transfers (server redirections) performed before a log in.
	 * 
	 * @return Actual Transfer number
	 */
	public int getXfrCount() {
		return XfrHopCount;
	}
	
	public void resetXfrHopCount() {
		XfrHopCount = 0;
	}
	
	public void increaseXfrCount() {
		XfrHopCount++;
	}
	
	/**
	 * Return the array of supported MSN protocol as default options.
	 * 
	 * @see messenger.core.MsnProtocol
	 * 
	 * @return The array of supported MSN protocol
	 */
	public MsnProtocol[] getSupportedProtocol() {
		return supportedProtocol;
	}
	
	public void setSupportedProtocol(MsnProtocol[] supportedProtocol) {
		// Null or empty arrays are ignored, so VER always has a protocol list to offer.
		if (supportedProtocol != null && supportedProtocol.length > 0) {
			this.supportedProtocol = supportedProtocol;
		}
	}

	public MsnProtocol getActualMsnProtocol() {
		return actualMsnProtocol;
	}

	public void setActualMsnProtocol(MsnProtocol actualMsnProtocol) {
		this.actualMsnProtocol = actualMsnProtocol;
	}
	
	/**
	 * Request the MSN Object from the contact sender.
	 * @param user The Msn Contact owning the object
	 * @param msnObject The requested object
	 * @return always false
	 */
	public boolean retrieveMsnObject(MsnUser user, GUID preferredEndpoint, MsnObject msnObject) {
		try {
			
			// Contacts without PE capabilities get no request. Exceptions are printed and
			// swallowed, and the result is always false.
			if (user.hasPECapabilities()) {
				this.p2pHandler.requestMsnObject(user, preferredEndpoint, msnObject, this);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Allows to send a file to the specified recipient.
	 * 
	 * @param file The file to send
	 * @param preview The thumbnail of the file
	 * @return The FileTransfer application if invitation was successful or null
	 */
	public FileTransfer sendFile(MsnUser user, File file, byte[] preview) {

		FileTransfer fileTransferApplication = null;

		try {
			
			// Returns null when the contact lacks PE capabilities or the handler throws.
			if (user.hasPECapabilities()) {
			
				fileTransferApplication = this.p2pHandler.sendFile(user, file, preview);
		
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return fileTransferApplication;
	}
	
	/**
	 * Check if any chat threads are opened.
	 * 
	 * @return True if there are opened chat threads
	 */
	public boolean containsActiveChatThreads() {
		return this.chatThreads.size() > 0;
	}
	
	/**
	 * Return all active chat with other contacts.
	 * 
	 * @return The Collection of active chats.
	 * @see ChatThread
	 */
	public List<ChatThread> getActiveChatThreads() {
		// Returns a new list, so later thread changes do not show up in it.
		ArrayList<ChatThread> chatThreads = new ArrayList<ChatThread>();
		
		for (ChatThread thread : this.chatThreads.values()) {
			if (!chatThreads.contains(thread)) {
				chatThreads.add(thread);
			}
		}
		
		return chatThreads;
	}
	
	/**
	 * Return the ChatThread for a MsnUser if it exists or null if it wasn't already opened
	 */
	public ChatThread getChatThreadNoCreate(MsnUser contact) {
		return this.chatThreads.get(contact);
	}
	
	/**
	 * Return the ChatThread for a MsnUser if it exists or create a new one if it wasn't already opened.
	 *  
	 * @param contact The MsnUser to whom bind the ChatThread
	 * @return the ChatThread
	 */
	public ChatThread getChatThread(MsnUser contact) {
		
		ChatThread chatThread = null;
		
		if (chatThreads.containsKey(contact)) {
			chatThread = chatThreads.get(contact);
		} else {
			chatThread = openChatThread(contact);
		}
		
		return chatThread;
	}
	
	/**
	 * Return the ChatThread for a ChatItem if it exists or create a new one if it wasn't already opened.
	 *  
	 * @param item The ChatItem 
	 * @return the ChatThread
	 */
	public ChatThread getChatThread(ChatItem item) {
		ChatThread chatThread = null;
		if (item != null) {
			MsnUser contact = getContact(item.getSender(), item.getReceiver());
			chatThread = getChatThread(contact);
		}
		return chatThread;
	}
	
	/**
	 * Return the ChatThread for a ChatItem if it exists or null if it wasn't already opened.
	 *  
	 * @param item The ChatItem 
	 * @return the ChatThread
	 */
	public ChatThread getChatThreadNoCreate(ChatItem item) {
		ChatThread chatThread = null;
		if (item != null) {
			MsnUser contact = getContact(item.getSender(), item.getReceiver());
			chatThread = getChatThreadNoCreate(contact);
		}
		return chatThread;
	}
	
	/**
	 * Return true if a ChatThread is already opened for a MsnUser
	 */
	public boolean isChatThreadOpen(MsnUser contact) {
		return chatThreads.containsKey(contact);		
	}
	
	/**
	 * Close a chat (one2one or multiparty) and notify the owner. Also, makes sure other user's endpoints (if exist) are updated
	 * 
	 * @param contact The chat contact 
	 * @return True on success
	 */
	public boolean closeChatThread(MsnUser contact) {
		
		return closeChatThread(contact, false);
		
	}
	
	/**
	 * Close a chat (one2one or multiparty) and notify the owner.
	 * 
	 * @param contact The chat contact 
	 * @param fired True if the chat was already closed remotely, so nothing is sent
	 * @return True on success
	 */
	public boolean closeChatThread(MsnUser contact, boolean fired) {
		// The entry is removed first, so a second close finds nothing, sends nothing and returns
		// false.
		ChatThread chatThread = chatThreads.remove(contact);
		if (chatThread != null) {
			
			if (chatThread.isMultiParty()) {
				MsnMultiParty mcontact = (MsnMultiParty) chatThread.getThreadContact();
				getAddressBook().getContactList().removeMultiPartyContact(mcontact.getId());
				if (!fired) {
					send(new OutgoingDELMultiParty(this, mcontact, getOwner()));
				}
			}
			
			// Multi-party history is always deleted. One-to-one history is deleted only when chat
			// history is disabled.
			if (chatThread.isMultiParty() || !sprefs.getBoolean("chat_history_enabled", true)) {
				messagesDatabase.deleteThreadTable(chatThread);
			}
			
			// fired=true suppresses both outgoing messages. The close-window message goes only
			// when the owner has more than one endpoint signed in.
			if (!fired) { //don't send if chatthread is already closed and update endpoints
				if (getOwner().getEndpointsCount() > 1) { 
					send(new OutgoingSDGCloseWindow(this, contact));
				}
			}
			
			this.eventDispatcher.fireOnChatThreadClosed(chatThread);
		}
		
		return chatThread != null;
		
	}
	
	/**
	 * Opens a new chat thread for the specified MsnUser.
	 * 
	 * @param recipient The MsnUser to whom the chat is opened
	 * @return The new ChatThread, or null if the recipient is null or the thread is already opened.
	 */
	private ChatThread openChatThread(MsnUser recipient) {
		ChatThread chatThread = null;
		if (recipient != null) {
			// Returns null when the contact already has a thread. getChatThread checks containsKey
			// before calling this.
			if (!chatThreads.containsKey(recipient)) {
				chatThread = new ChatThread(this, recipient);				
				chatThreads.put(recipient, chatThread);
				this.eventDispatcher.fireOnChatThreadCreated(chatThread);
			}
		}

		return chatThread;
	}
	
	public MsnUser getContact(MsnUser sender, MsnUser receiver) {
		MsnUser contact = null;

		// The contact is whichever side is not the owner: the receiver for outgoing items, the
		// sender for incoming ones.
		if (!receiver.isMessengerOwner()) {
			contact = receiver;
		} else {
			contact = sender;
		}

		return contact;
	}
	
	/**
	 * Called by the core when a new incoming message is received.
	 * 
	 * @param chatItem The incoming message received.
	 */
	public void addIncomingMessage(ChatItem chatItem) {
		if (chatItem != null) {
			MsnUser contact = getContact(chatItem.getSender(), chatItem.getReceiver());
			
			ChatThread chatThread = getChatThread(contact);
			if (chatThread != null) {
				addChatThreadItem(chatThread, chatItem);
			}
		}
	}
	
	public void sendOutgointTyping(ChatThread chatThread) {
		send(new OutgoingSDGTyping(this, chatThread.getThreadContact()));
	}
	
	public void createMultiPartySession(List<MsnUser> contacts) {
		this.send(new OutgoingPUTCreateMultiParty(this, contacts));		
	}
	
	/**
	 * Called by the user to send a new message to the recipient. 
	 * @param chatThread The destinatary of the message.
	 * @param chatItem The new message.
	 */
	public void sendOutoingMessage(ChatThread chatThread, ChatItem chatItem) {
		
		if (chatItem != null) {
			
			MsnOutgoingMessage outgoingMessage = null;
			
			MsnUser receiver = chatThread.getThreadContact();
			// The offline flag is passed only to text messages.
			boolean offline = receiver.getStatus().equals(MsnUserStatus.OFFLINE);
			
			switch(chatItem.getType()) { 
	
				case ChatItem.TEXT:
					outgoingMessage = new OutgoingSDGText(this, receiver, chatItem.toString(), offline);
				break;
				
				case ChatItem.NUDGE:
					outgoingMessage = new OutgoingSDGNudge(this, receiver);
				break;
	
				// A file is not sent as a message. The P2P session carries it, and the chat item
				// is registered under its call id for the adapter callbacks. When sendFile returns
				// null, the item is still stored, but without transfer info.
				case ChatItem.FILE:
					ChatFile chatFile = (ChatFile) chatItem;
					
					FileTransfer fileTransferApp = sendFile(chatThread.getThreadContact(), chatFile.getFile(), chatFile.getPreview());
					if (fileTransferApp != null) {
						
						P2PSession p2pSession = fileTransferApp.getP2pSession();
						TransferInfo transferinfo = new TransferInfo(p2pSession.getCallId(), fileTransferApp.getFile(), fileTransferApp.getFileTransferContext(), false);
						chatFile.setTransferInfo(transferinfo);
						this.p2pApplicationAdapter.addChatItem(p2pSession.getCallId(), chatFile);
					}
					
				break;
				
				case ChatItem.VOICELIP:
					
					outgoingMessage = new OutgoingSDGVoiceClip(this, receiver, ((ChatVoiceClip)chatItem).getVoiceClip());
				
				break;
				
				case ChatItem.INVITE_REQUEST:
					
					outgoingMessage = new OutgoingPUTInviteMultiParty(this, chatThread, ((ChatInvite)chatItem).getContact());
					
				break;
			}
			
			if (outgoingMessage != null) {
				send(outgoingMessage);
			}
			
			// Every non-null item is stored, including types that produced no outgoing message.
			messagesDatabase.addChatItem(chatThread, chatItem);
		}
	}
	
	/**
	 * Receive the new message.
	 * @param chatThread the chatThread in which the message is received
	 * @param message the message received
	 */
	private void addChatThreadItem(ChatThread chatThread, ChatItem message) {

		if (chatThread != null && message != null) {
			
			// The item is stored and dispatched before it is added to the thread.
			messagesDatabase.addChatItem(chatThread, message);
			eventDispatcher.fireOnMessageReceived(chatThread, message);
			chatThread.addMessage(message);
			
			boolean isNudge = message.getType() == ChatItem.NUDGE;
			
			boolean active = true;
			// With two or more owner endpoints and disable_notification_in_mpop on (the default),
			// there is no notification and no nudge vibration. For example, with a desktop and
			// this phone both signed in, a message is silent here.
			if (getOwner().getEndpointsCount() >= 2 && sprefs.getBoolean("disable_notification_in_mpop", true)) {
				active = false;
			}
			
			if (active) {
				// The notification is shown only when the thread is not the active one. A nudge
				// vibrates even when it is.
				if (!chatThread.isActiveChatThread()) {				
					notificationManager.setMessageNotification(false, isNudge);
				}
				
				if (isNudge) {
					notificationManager.doNudgeVibration();
				}		
			}
		}
	}
	
	/**
	 * Return the current {@link AddressBook}, the whole data structure.
	 * <br>It contains all the contact list and its data.
	 * 
	 * @return The current {@link AddressBook}
	 * @see messenger.core.addressbook
	 */
	public AddressBook getAddressBook() {
		return this.addressbook;
	}
	
	public MsnSession getSession() {
		return session;
	}
	
	public void initKeepAlive() {
		
		//As soon as we start the keep-alive, the session timeout is set
		//to 50 seconds and then it will be updated by the server
		getMessengerService().scheduleTimeout(50000);
		
	}
	
	public void startKeepAlive() {
		// Each call starts a new thread for one PNG round of at most 60000 ms.
		new KeepAliveManager().start();
	}
	
	public void keepAliveReceived(int timeout) {
		if (keepAliveManager != null) {
			keepAliveManager.setSessionTimeout(timeout);
		}
	}
	
	public void stopKeepAlive() {
		if (keepAliveManager != null) {
			keepAliveManager.cancelKeepAlive();
		}
	}
	
	public MsnMessageChain getIncomingMessageChain() {
		return session == null ? null : session.getIncomingMessageChain();
	}
	
	public MsnMessageChain getOutgoingMessageChain() {
		return session == null ? null : session.getOutgoingMessageChain();
	}
	
	private KeepAliveManager keepAliveManager;
	
	/**
	 * This class performs the KEEP-ALIVE request and
	 * handles release the wake-lock or closing the connection if
	 * the PNG response is not received.
	 */
	public class KeepAliveManager extends Thread {
		
		private boolean receivedResponse = false;
		private boolean waiting = false;
		
		KeepAliveManager() {
			super("Talkdroid Keep-Alive Manager");
		}
		
		/**
		 * It receives the keep-alive response with sessio timeout, and it wakes up notifying the thread.
		 * 
		 * @param timeout The new keep-alive session timeout.
		 */
		public synchronized void setSessionTimeout(int timeout) {
			
			//timeout gets updated and everything else is postponed
			getMessengerService().scheduleTimeout(timeout);
			// The flag is set before notify, so after the wait returns run sees the response
			// instead of treating it as a 60 s timeout.
			receivedResponse = true;
			
			this.notify();
		}
		
		/**
		 * Interrupt the thread if it is waiting for the keep-alive response.
		 */
		public synchronized void cancelKeepAlive() {
			// Interrupt only while the thread is waiting. The InterruptedException ends run
			// without closing the session or releasing the wake lock.
			if (waiting) {
				this.interrupt();
			}
		}
		
		/**
		 * Wait for the keep-alive response at most the given time.
		 * @param timeout milliseconds
		 * @throws InterruptedException
		 */
		private synchronized void waitTimeout(int timeout) throws InterruptedException {
			
			this.wait(timeout);
		}
		
		@Override
		public void run() {
			
			// The thread publishes itself only while a round runs and clears the field at the end.
			// keepAliveReceived and stopKeepAlive do nothing between rounds.
			keepAliveManager = this;
			
			try {	
				
				receivedResponse = false;
				
				// The PNG is sent synchronously. If it cannot be sent, there is no wait,
				// receivedResponse stays false, and the session is closed at once.
				if (send(new OutgoingPNG(), true)) {
					
					waiting = true;
					waitTimeout(60000);
					waiting = false;
					
				}
				
				if (!receivedResponse) { //if no response received in 60 seconds session is closed and connection reset
					
					session.closeUnexpected();
					
				} else {
					
					// The wake lock is released here only after a PNG response arrived.
					getMessengerService().stopWakeLock();
					
				}
				
			} catch (InterruptedException e) {
			}
			
			keepAliveManager = null;
		}
		
	}
	
	/**
	 * Perform the login on the default server and port.
	 */
	public void login () {
		// Only this overload resets the hop count. Calling login(server, port) directly keeps the
		// count going.
		resetXfrHopCount();
		login("messenger.hotmail.com", 1863);
	}
	
	/**
	 * Perform the login on the specified server and port.
	 * @param server The server to connect before logging in
	 * @param port The port of the server
	 */
	public synchronized void login(String server, int port) {
		// Nothing happens while a session is available. Otherwise a new session and a new listener
		// replace the old ones.
		if (session == null || !session.isAvailable()) {
			
			Proxy proxy = null;
			
			// If any proxy preference fails to parse, proxy stays null and the connection is
			// direct. This covers a type that is not exactly a Proxy.Type name (DIRECT, HTTP,
			// SOCKS) or a port that is not numeric.
			if (sprefs.getBoolean("pref_use_proxy", false)) {
				try {
					String pref_proxy_type = sprefs.getString("pref_proxy_type", "");
					String pref_proxy_address = sprefs.getString("pref_proxy_address", "");
					String pref_proxy_port = sprefs.getString("pref_proxy_port", "");
					
					Proxy.Type proxy_type = Proxy.Type.valueOf(pref_proxy_type);
					// createUnresolved skips the DNS lookup here and leaves name resolution to the
					// connecting side.
					SocketAddress socketAddress = InetSocketAddress.createUnresolved(pref_proxy_address, Integer.valueOf(pref_proxy_port)); 
					proxy = new Proxy(proxy_type, socketAddress);
				} catch (Exception e) {
					// do nothing
				}
			}   			
			
			session = new MsnSession(this, server, port, proxy);
			session.addSessionListener(new MessengerSessionListener());
			session.start();
		}
	}
	
	/**
	 * Disconnect from the server.
	 * If signed in, DEL and OUT are sent before the session is closed.
	 */
	public synchronized void logout() {
		
		if (session != null) {
			// DEL for this endpoint and then OUT are sent synchronously, so both go out before
			// session.logout closes the connection. They are sent only when signed in.
			// fireSessionClosed fires in either case.
			if (isInState(MessengerStatus.SIGNED_IN)) {
				send(new OutgoingDEL(this, this.addressbook.getOwner(), this.ownerMachineGUID), true);
				send(new OutgoingOUT(), true);
			}
			session.logout(MsnSession.DisconnectReason.REQUEST_FROM_DEVICE);
			eventDispatcher.fireSessionClosed();
		}
		
	}
	
	/**
	 * Disconnect one of the endpoints from the server.
	 * If the endpoint is the current client endpoint, this client is disconnected from the server.
	 * 
	 * @param machineGUID The endpoint GUID 
	 */
	public void logout(GUID machineGUID) {
		
		if (session != null) {

			// This client's own GUID means a full logout. Any other endpoint only gets a DEL, and
			// only while signed in.
			if (this.ownerMachineGUID.equals(machineGUID)) {
				logout();
			} else {
				
				if (isInState(MessengerStatus.SIGNED_IN)) {
					send(new OutgoingDEL(this, this.addressbook.getOwner(), machineGUID));
				}
				
			}
		}
		
	}
	
	/**
	 * Disconnect all endpoints, including the current client. The server is disconnected.
	 */
	public void logoutAll() {
		
		if (session != null) {
			
			// Other endpoints are signed out first and this client last, because logout() closes
			// the session that the DEL messages are sent over.
			for (MsnPrivateEndpointData privateEndpointData : getOwner().getAllPrivateEndpointData()) {
				if (!this.ownerMachineGUID.equals(privateEndpointData.getGUID())) {
					logout(privateEndpointData.getGUID());
				}
			}
		
			logout();
		}
		
	}
	
	/**
	 * Send a message to the server asynchronously.
	 * @param message The new outgoing message
	 */
	public void send(MsnOutgoingMessage message) {
		send(message, false);
	}
	
	/**
	 * Returns false when there is no session. An asynchronous send returns true once the message
	 * is queued, whatever happens to its delivery.
	 */
	public boolean send(MsnOutgoingMessage message, boolean synchronous) {
		boolean state;
		if (session == null) {
			state = false;
		} else {
			if (synchronous) {
				state = session.sendSynchronousMessage(message);
			} else {
				session.sendAsynchronousMessage(message);
				state = true;
			}
		}
		
		return state;
	}
	
	/**
	 * Return the current Owner.
	 * 
	 * @return The current Owner
	 * @see MsnOwner
	 */
	public MsnOwner getOwner() {
		return addressbook.getOwner();
	}
	
	@Override
	public String toString() {
		return "MsnMessenger: " + this.ownerID;
	}

	@Override
	public void onObjectReceived(MsnUser sender, MsnObject msnObject,
			byte[] data) {
		
		if (this.getCache() != null) {
			
			switch(msnObject.getType()) {
			
				case 3: { // display picture
					
					// The tile is cached under the object's SHA1D before listeners are told, so
					// they can read it from the cache.
					this.getCache().saveTile(msnObject.getSha1d(), data);
					DisplayPictureManager displayPictureManager = DisplayPictureManager.getInstance();
					if (displayPictureManager != null) {
						displayPictureManager.onImageReceived(sender, msnObject, data);
					}
					this.getEventDispatcher().fireContactDisplayPictureRetrieved(sender, msnObject);
				
				} break;
				
				case 11: { // voice clip
					
					File rawVoiceClipFile = this.getCache().saveTempVoiceClip(msnObject, data);
					if (rawVoiceClipFile != null) {
						File destinationFile = null;
						
						// Compressed clips are decoded into the destination file. If decoding
						// fails, the raw file is used as is.
						if (Wav.isCompressed(rawVoiceClipFile.getAbsolutePath())) {
							destinationFile = this.getCache().getVoiceClipDestinationFile(msnObject);
							if (Wav.decodeWav(rawVoiceClipFile.getAbsolutePath(), destinationFile.getAbsolutePath())) {
								//successfully converted the raw file in destinationFile
							} else {
								destinationFile = rawVoiceClipFile;
							}
						} else {
							destinationFile = rawVoiceClipFile;
						}
						
						// The sender is the chat contact and the owner is the receiver, so
						// addIncomingMessage opens or reuses the sender's thread.
						ChatVoiceClip chatItem = new ChatVoiceClip(System.currentTimeMillis(), sender, this.getOwner(), true, destinationFile.getAbsolutePath());
						this.addIncomingMessage(chatItem);
						
					}
					
				} break;
			
			}
		
		}
		
	}
	
}
