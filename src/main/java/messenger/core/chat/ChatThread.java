package messenger.core.chat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.MsnUserStatus;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.event.MsnChatListener;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.P2PSession;
import messenger.core.p2p.apps.filetransfer.FileTransfer;

/**
 * 
 * The {@link ChatThread} represents a chat between a local user
 * and one {@link MsnContact} or the ongoing chat of a multi party chat
 * session 
 */
public class ChatThread {

	/**
	 * Per-user indicator. TYPING and RECORDING fall back to IDLE by timer.
	 */
	public enum ContactStatus {
		TYPING,
		RECORDING,
		IDLE
	}
	
	/**
	 * Tracks one user's status. An event fires only when the status actually changes, so repeated
	 * setTyping or setRecording calls just restart the timer. Status changes hold this object's
	 * lock, as the timer's thread clears the status.
	 */
	private class ContactThreadStatus {
		private MsnUser user;
		private ContactStatus status;
		private Timer timer;
		
		public MsnUser getUser() {
			return user;
		}

		public ContactStatus getStatus() {
			return status;
		}

		public ContactThreadStatus(MsnUser user) {
			this.user = user;
			status = ContactStatus.IDLE;			
		}
		
		public boolean isTyping() {
			return status == ContactStatus.TYPING;
		}
		
		/**
		 * Cancels any pending fall-back first so that a stale task cannot fire later, then resets
		 * to IDLE.
		 */
		public synchronized void cancelStatus(){
			if (timer != null){
				timer.cancel();
			}
			clearStatus();
		
		}
		
		/**
		 * When called from a timer task this runs on that Timer's thread, not the caller's.
		 */
		public synchronized void clearStatus(){
			if (status != ContactStatus.IDLE) {
				status = ContactStatus.IDLE;
				fireOnContactThreadStatusChanged(user);		
			}			
		}

		public synchronized void setRecording() {
			// Cancel the previous timer, or its task could reset the status before the new 5.5
			// second window ends.
			if (timer != null) {
				timer.cancel();
			}
			TimerTask updateStatus = new TimerTask() {
				@Override
				public void run() {
					clearStatus();					
				}
			};
			
			// A new Timer is needed each time because a cancelled java.util.Timer rejects further
			// tasks. Its thread is a daemon, as it idles on once the task has run.
			timer = new Timer(true);		
			// Fall back to IDLE if no new event arrives within 5.5 seconds
			timer.schedule(updateStatus, 5500);
			
			if (status != ContactStatus.RECORDING) {
				status = ContactStatus.RECORDING;
				fireOnContactThreadStatusChanged(user);
				
			}
		}

		public synchronized void setTyping() {
			if (timer != null) {
				timer.cancel();
			}
			TimerTask updateStatus = new TimerTask() {
				@Override
				public void run() {
					clearStatus();					
				}
			};
			
			timer = new Timer(true);		
			// Fall back to IDLE after 5.5 seconds without a new typing event; switching between
			// typing and recording keeps a single timer.
			timer.schedule(updateStatus, 5500);
			
			if (status != ContactStatus.TYPING) {
				status = ContactStatus.TYPING;
				fireOnContactThreadStatusChanged(user);
				
			}		
		}
	}
	
	/**
	 * Twelve hex RGB colours, handed out in join order to multi-party participants, with "#"
	 * prepended on assignment.
	 */
	private static final String[] colours= {
		"e8112d",		
		"56aa1c",
		"d60270",
		"0038a8",
		"085e79",
		"647100",
		"894fbf",
		"60605b",
		"266659",
		"ff4f00",
		"bf405f",
		"32647b"
	};
	
	/**
	 * Index of the next colour. It wraps, so the 13th participant gets the same colour as the 1st.
	 */
	private int currentColour = 0;
	
	private final MsnMessenger messenger;
	private final MsnUser threadContact;
	/**
	 * Null for one-to-one threads, which is why every use is guarded by isMultiParty().
	 */
	private final Map<MsnUser, String> colorsRelation;
	private boolean isActiveChatThread = false;
	private boolean activityDetected = false;
	/**
	 * Time of the last outgoing typing notice in ms; 0 lets the first one go out at once.
	 */
	private long lastTypingTime = 0;
	private int unreadMessages = 0;
	private final Map<MsnUser, ContactThreadStatus> status;
	private boolean multiParty = false;
	/**
	 * Null until setPendingContactsList is called, and emptied once the invitations are sent.
	 */
	private List<MsnUser> pendingContacts = null;
	private final List<MsnUser> contacts;
	private final List<MsnChatListener> chatListeners;
	
	
	
	/**
	 * <p>The class constructor.
	 * 
	 * @param messenger
	 * @param user
	 */
	public ChatThread(MsnMessenger messenger,MsnUser user) {
		this.messenger = messenger;
		this.threadContact = user;
		// Copy-on-write lists let callers and event loops iterate while joins, leaves or listener
		// changes happen on other threads.
		this.contacts = new CopyOnWriteArrayList<MsnUser>();
		// Fixed at construction. A one-to-one thread starts with its contact, while a multi-party
		// thread starts empty and fills as participants join.
		this.multiParty = Member.MemberType.MultiPartyMember == user.getMemberType();
		if (multiParty) {
			colorsRelation = new ConcurrentHashMap<MsnUser, String>();			
		} else {
			this.contacts.add(user);
			colorsRelation = null;
		}
		
		status = new ConcurrentHashMap<MsnUser,ContactThreadStatus>();
		this.chatListeners = new CopyOnWriteArrayList<MsnChatListener>();
	}
	
	/**
	 * Modify a ChatItem which is or was part of a chat thread
	 * <ul> 
	 *  <li> Update the ChatItem in the messages database </li>
	 *  <li> Set the ChatThread activity to true </li>
	 *  <li> Send event to all listeners  
	 * </ul>
	 * 
	 * @param chatItem The ChatItem to be updated
	 */
	public void updateChatItem(ChatItem chatItem){
		// Persisted before listeners are told, so a listener that reloads from the database sees
		// the change.
		messenger.getMessagesDatabase().updateChatItem(this, chatItem);
		setActivity();
		fireOnMessageUpdated(chatItem);
	}
	
	/**
	 * <p> Accept a P2P application contained in the ChatItem identified by callId.
	 * @param callId String
	 * @return
	 */
	public boolean acceptApplication(String callId){
		// Returns false when no session matches callId, otherwise the session's own result.
		P2PSession session = this.messenger.getP2PHandler().findSessionByCallId(callId);
		if (session != null){
			return session.accept();
		}		
		return false;		
	}
	
	/**
	 * <p> Close a P2P application such as FileTransfer contained in the ChatItem identified by callId.
	 * @param callId String
	 * @return
	 */
	public boolean closeApplication(String callId){
		P2PSession session = this.messenger.getP2PHandler().findSessionByCallId(callId);
		if (session != null){
			return session.close();
		}		
		return false;		
	}
	
	/**
	 * <p> Get Remaining bytes for a FileTransfer contained in the ChatItem identified by callId.
	 * @param callId String
	 * @return long
	 */
	public long getFileTransferRemaining(String callId) {
		// Returns 0 both when no session matches and when nothing remains. The matched session's
		// application must be a FileTransfer, or the cast throws ClassCastException.
		long remaining = 0;
		P2PSession session = messenger.getP2PHandler().findSessionByCallId(callId);
		if (session != null){
			FileTransfer fileTransfer = (FileTransfer) session.getApplication();
			remaining = fileTransfer.getRemaining();
		}	
		return remaining;
	}
	
	/**
	 * <p>When multiParty is true this method add a list of {@link MsnUser}s that are about to accept and join
	 * a {@link ChatThread}. In practice when a {@link MsnUser} decide to open a {@link ChatThread}
	 * with {@link MsnContact}s the {@link ChatThread} corresponding to this group chat is still not opened so
	 * no messages can ben exchanged until the {@link ChatThread} owner join the group chat. When
	 * the chat owner join an event will be generated and a appropiated {@link ChatItem} ({@link ChatInvite}
	 * will be added to inform {@link MsnContact}s that they must join the group chat to begin exchanging messages..
	 * 
	 * @param pendingContacts
	 */
	public void setPendingContactsList(List<MsnUser> pendingContacts) {
		// Copied, so later changes to the caller's list do not alter who gets invited and clear()
		// below never touches it.
		this.pendingContacts = new ArrayList<MsnUser>(pendingContacts);		
	}
	
	/**
	 * <p> Determine if this {@link ChatThread} contains any listener
	 * that is subscribed to any of its events.
	 */
	public boolean containsListeners() {
		return chatListeners.size() > 0;		
	}
	/**
	 * <p> Determine if this chat can have more than two participants. This
	 * is true only when the {@link ChatThread} opens a multi-party session.
	 * 
	 * @return true if the chat is multi party, false otherwise
	 */
	public boolean isMultiParty() {
		return this.multiParty;
	}
	
	/**
	 * Called when the owner joins a multi party {@link ChatThread}
	 */
	public synchronized void onOwnerJoinedMultiParty(){		
		// Each pending contact is invited once. Emptying the list means a second owner join sends
		// nothing.
		if (pendingContacts != null){
			for (MsnUser contact:pendingContacts){
				ChatItem chatItem = sendInvitation(contact);
				this.fireOnMessageReceived(chatItem);
			}
			pendingContacts.clear();
		}
	}
	
	/**
	 * Called when the owner leaves a multi party {@link ChatThread}
	 */
	public synchronized void onOwnerLeftMultiParty(){		
	}
	
	/**
	 * Round-robin colour assignment; does nothing for one-to-one threads.
	 */
	private void setUserColor(MsnUser user) {
		if (this.isMultiParty()) {
			if (currentColour < colours.length) {
				String color = "#" + colours[currentColour];
				colorsRelation.put(user, color);
			}
			// With 12 colours, index 11 becomes (11 + 1) % 12 = 0.
			currentColour = (currentColour + 1) % colours.length;			
		}		
	}
	

	/**
	 * Frees the mapping but not the slot, so a user who rejoins may get a different colour.
	 */
	private void removeUserColor(MsnUser user){
		if (isMultiParty()) {
			this.colorsRelation.remove(user);
		}
	}
	
	public String getUserColor(MsnUser user){
		// Null for one-to-one threads and for users with no colour.
		return isMultiParty() ? this.colorsRelation.get(user) : null;
	}
	
	/**
	 * <p>When multiParty is true this method is called when a new {@link MsnUser} joins
	 * the {@link ChatThread}. The contact is only added to the list of contacts as
	 * long as is not yet part of the conversation. An event is fired to all listeners
	 * of the thread to inform that the contact has joined the conversation
	 * 
	 * @param user the user that has joined the conversation
	 */
	public synchronized void onContactJoinedMultiParty(MsnContact user) {
		// A user already present is ignored: no colour, event or chat item.
		if (isMultiParty() && !contacts.contains(user)) {
			if (contacts.add(user)){
				setUserColor(user);
				fireOnContactJoinChatThread(user);
				// ChatItem display a message that a contact has joined a
				// conversation
				ChatItem chatItem = new ChatJoin(System.currentTimeMillis(), messenger.getOwner(), getThreadContact(), user);
				messenger.addIncomingMessage(chatItem);
			}			
		}
	}
	
	/**
	 * <p> Called when a multi party member has left
	 * the multiparty conversation. Note that the event
	 * is generated only if the participant was still in the
	 * conversation.
	 * 
	 * @param user The participant that has left the conversation
	 */
	public synchronized void onContactLeftMultiParty(MsnContact user) {
		// remove returns false for an absent user, so a repeated leave yields no event or item.
		if (isMultiParty() && this.contacts.remove(user)){
			removeUserColor(user);		
			fireOnContactLeftChatThread(user);				
			// ChatItem display a message that a contact has left a
			// conversation
			ChatItem chatItem = new ChatLeft(System.currentTimeMillis(), messenger.getOwner(), getThreadContact(), user);
			messenger.addIncomingMessage(chatItem);			
		}
	}

	/**
	 * <p> Mark this {@link ChatThread} as active/inactive.
	 * 
	 * @param active
	 */
	public void setActiveChatThread(boolean active){
		// Same lock as the unread counter in addMessage.
		synchronized (this) {
			this.isActiveChatThread = active;
		}		
	}
	/**
	 * <p> Determine if this {@link ChatThread} is active.
	 * 
	 * @return Return true if the thread is active
	 */
	public boolean isActiveChatThread(){
		synchronized (this) {
			return this.isActiveChatThread;
		}		
	}
	
	/**
	 * In case when the ChatThread is opened , messages are
	 * considered read
	 */
	public void clearUnreadMessages(){
		// Only the reset runs under the lock; events and the notification update run outside it,
		// so listeners are never called while holding it.
		synchronized (this) {
			unreadMessages = 0;
		}
		this.fireOnMessageRead(null);
		this.messenger.getNotificationManager().setMessageNotification(true,false);
	}
	
	/**
	 * <p> Get the total number of unread messages.
	 * 
	 * @return total number of unread messages
	 */
	public int getUnreadMessages(){
		synchronized (this) {
			return this.unreadMessages;
		}
	}
	
	
	public void addChatThreadListener(MsnChatListener listener){
		// Null and already registered listeners are skipped, so each listener gets each event
		// once.
		if (listener != null && !chatListeners.contains(listener)){
			chatListeners.add(listener);
		}
	}
	
	public void removeChatThreadListener(MsnChatListener listener){
		if (listener != null) {
			chatListeners.remove(listener);
		}
	}
	
	private void fireOnContactJoinChatThread(MsnUser user) {
		for (MsnChatListener chatListener:chatListeners){
			chatListener.onContactJoinChatThread(this,user);
		}
	}
	
	private void fireOnContactLeftChatThread(MsnUser user) {
		for (MsnChatListener chatListener:chatListeners){
			chatListener.onContactLeftChatThread(this,user);
		}		
	}

	private void fireOnMessageReceived(ChatItem message){
		for (MsnChatListener chatListener:chatListeners){
			chatListener.onMessageReceived(this,message);
		}		
	}
	
	public void fireOnMessageUpdated(ChatItem chatItem) {
		for (MsnChatListener listener:chatListeners) {
			listener.onMessageUpdated(this, chatItem);
		}		
	}
	
	/**
	 * <p>Called when a message (ChatItem) is read from a local user.
	 * An event is trigger so the listeners can update it 
	 * accordingly.
	 * 
	 * @param message
	 */
	private void fireOnMessageRead(ChatItem message){		
		// The dispatcher receives the given item, while thread listeners always receive null.
		messenger.getEventDispatcher().fireOnMessageRead(this, message);
		for (MsnChatListener listener:chatListeners){
			listener.onMessageRead(this,null);
		}			
	}
	
	private void fireOnContactThreadStatusChanged(MsnUser contact) {
		for (MsnChatListener listener:chatListeners){
			listener.onContactThreadStatusChanged(this,contact);
		}		
	}
	
	private void fireoOnContactNudgeReceived(MsnUser contact){
		for (MsnChatListener listener:chatListeners){
			listener.onContactNudgeReceived(this,contact);
		}	
	}
	

	
	/**
	 * <p> Get the {@link MsnUser} related to this {@link ChatThread}
	 * 
	 * @return The ChatThreadContact related to this {@link ChatThread}
	 */
	public MsnUser getThreadContact() {
		return this.threadContact;
	}
	
	/**
	 * <p> Get an {@link ArrayList} of {@link ChatItem}s represeting the last
	 * messages exchanged in this {@link ChatThread}.
	 * 
	 * @return an {@link ArrayList} of {@link ChatItem}s
	 */
	public ArrayList<ChatItem> getLastMessages(int numberOfMessages){	
		return messenger.getMessagesDatabase().fetchChatThreadMessages(this,-1,numberOfMessages);
	}
	
	/**
	 * <p> Get an {@link ArrayList} of {@link ChatItem}s represeting the last
	 * messages exchanged in this {@link ChatThread}.
	 * 
	 * @param timeStamp 
	 * @return an {@link ArrayList} of {@link ChatItem}s
	 */
	public ArrayList<ChatItem> getLastMessages(int numberOfMessages,long timeStamp){
		return messenger.getMessagesDatabase().fetchChatThreadMessages(this, timeStamp, numberOfMessages);
	}
	/**
	 * <p> Save the entire conversation history to file. 
	 * 
	 * @param file The {@link File} where the conversation will be saved
	 * @return true if the output {@link File} has been successfully created  
	 */
	public boolean saveConversation(File file){
		// A null file returns false without touching the database.
		boolean res = false;
		if (file != null) {
			res = this.messenger.getMessagesDatabase().saveChatThreadMessages(this,file);
		}
		return res;
	}
	
	public boolean deleteMessage(ChatItem chatItem) {
		return messenger.getMessagesDatabase().deleteMessage(this,chatItem);
	}
	
	/**
	 * <p> Determine if the {@link MsnContact} is typing inside this {@link ChatThread}.
	 * 
	 * @param user The {@link MsnContact} to test
	 * @return true if the {@link MsnUser} is typing, false otherwise
	 */
	public boolean isTyping(MsnUser user){
		ContactThreadStatus threadStatus = status.get(user);
		// A user with no recorded status counts as not typing.
		return threadStatus != null ? threadStatus.isTyping() : false;
	}
	
	/**
	 * Get a list of all {@link MsnUser} (may both {@link MsnContact} as well as
	 * {@link MsnUser}) that are typing from this {@link ChatThread}.
	 * 
	 * @return
	 */
	public List<MsnUser> getTypingContacts() {
		// A new list built from the concurrent map, so later status changes do not alter it.
		List<MsnUser> typingContacts = new ArrayList<MsnUser>();
		for (ContactThreadStatus threadStatus:status.values()) {
			if (threadStatus.getStatus() == ContactStatus.TYPING) {
				typingContacts.add(threadStatus.getUser());
			}
		}		
		return typingContacts;
	}
	
	/**
	 * <p> Determine if the local user is typing inside this {@link ChatThread}.
	 * 
	 * @return true if the local user is typing, false otherwise
	 */
	public boolean isTypingOwner(){
		// The owner's status lives in the same map as the contacts', keyed by
		// messenger.getOwner().
		ContactThreadStatus threadStatus = status.get(messenger.getOwner());
		return threadStatus != null ? threadStatus.isTyping() : false;
	}
	
	/**
	 * <p> Set activity detected.
	 * 
	 * <p> This will happen when:
	 * <ul>
	 * <li> local user sends a message;</li>
	 * <li> a chat item of the thread is updated</li>
	 * <li> a message is added to the thread</li>
	 *</ul> 
	 */
	private void setActivity(){
		this.activityDetected = true;
	}
	
	/**
	 * <p> Determine if a previous activity has been detected
	 * @return true if activity is detected, false otherwise
	 */
	public boolean isDetectedActivity(){
		return this.activityDetected;
	}
	
	/**
	 * Determine if the contact is contained in the {@link ChatThread}.
	 * 
	 * @param contact
	 * @return true if the contact is present, false otherwise
	 */
	public boolean contains(MsnContact contact) {		
		return this.contacts.contains(contact);
	}
	
	/**
	 * Get a list of all {@link MsnContact}s in this chat thread.
	 * 
	 * @return The list of {@link MsnContact}s in the chat thread 
	 */
	public List<MsnUser> getContacts() {
		// Returns the live list, not a copy. For a one-to-one thread it holds only the thread
		// contact.
		return this.contacts;
	}

	/**
	 * Get the number of contacts in the ChatThread
	 * @return
	 */
	public int getContactsSize() {
		return this.contacts.size();
	}

	/**
	 * 
	 * <p> When a new message is added to a {@link ChatThread},
	 * detail about the message are managed via events dispatched
	 * to the ChatThread listeners.
	 * 
	 * <p>Note that the methods doesnot handle the logic associated
	 * to a new message, it just group the calls to:
	 * <ul>
	 * 	 <li> update the unread message count (if the chat is not active)</li> 
	 * 	 <li> fire the appropriate event that the new message has been received
	 * so that the listeners can update accordingly</li>
	 *   <li> update the {@link ChatThread} activity <code>true</code></li>
	 * <ul>
	 * @param message The {@link ChatItem} to add to the text box
	 */
 	public void addMessage(ChatItem message) {
		// Only an inactive thread counts unread messages.
		if (!isActiveChatThread()){
			synchronized (this) {
				this.unreadMessages++;
			}
		}
		
		this.fireOnMessageReceived(message);
		// A message from a user ends that user's typing or recording indicator at once instead of
		// waiting for the timer.
		ContactThreadStatus threadStatus = status.get(message.getSender());
		if (threadStatus != null){
			threadStatus.cancelStatus();
		}
		setActivity();		
	}

 	/**
	 * <p> Add a new status to the thread
	 * @param user
	 */
	public void setTyping(MsnUser user) {
		// The entry is created on first use; later calls reuse it and restart its timer.
		ContactThreadStatus threadStatus = status.get(user);
		if (threadStatus == null) {
			threadStatus = new ContactThreadStatus(user);
			status.put(user, threadStatus);
		}
		threadStatus.setTyping();
	}
	
	/**
	 * <p> Add a new status to the thread
	 * @param user
	 */
	public void setRecording(MsnUser user) {
		ContactThreadStatus threadStatus = status.get(user);
		if (threadStatus == null) {
			threadStatus = new ContactThreadStatus(user);
			status.put(user, threadStatus);
		}
		threadStatus.setRecording();
	}
	
	/**
	 * local user typing...
	 * Send only if activity has been detected, at most once every 5 seconds.
	 */
	public void sendTyping(){		
		// Nothing is sent before any activity, nor to an offline contact unless the thread is
		// multi-party.
		if (this.isDetectedActivity() && (!MsnUserStatus.OFFLINE.equals(this.getThreadContact().getStatus()) || this.multiParty)){
			long currentTime = System.currentTimeMillis();
			// A call 4000 ms after the last send is dropped; one at 5001 ms goes out.
			if (currentTime - lastTypingTime > 5000) {
				this.messenger.sendOutgointTyping(this);
				lastTypingTime = currentTime;
			}
		}		
	}
	
	/**
	 * local user send text.
	 * 
	 * @param text The text of the {@link ChatItem}
	 * @return A ChatItem instance
	 */
	public ChatItem sendText(String text) {
		ChatItem textMessage = new ChatText(System.currentTimeMillis(),messenger.getOwner(),getThreadContact(),text);
		messenger.sendOutoingMessage(this,textMessage);
		// Marks activity, which sendTyping requires before it sends anything.
		setActivity();
		return textMessage;
	}
			
	/**
	 * <p> Send an invitation to a {@link MsnUser} that is not yet part of the session.
	 * @param contact The contact we want to add the {@link ChatThread}
	 * @return The {@link ChatItem} if this chat is a multi party or <code>null</code> instead
	 */
	public ChatItem sendInvitation(MsnUser contact) {
		// For a one-to-one thread nothing is sent and null is returned.
		ChatItem chatItem = null;
		if (isMultiParty()) {
			chatItem = new ChatInvite(System.currentTimeMillis(),messenger.getOwner(),getThreadContact(),contact);
			messenger.sendOutoingMessage(this,chatItem);
			setActivity();	
		}
		return chatItem;
	}
	
	/**
	 * Local user send a nudge.
	 */
	public ChatItem sendNudge(){
		// false marks the nudge as sent by the local user.
		ChatItem nudgeMessage = new ChatNudge(System.currentTimeMillis(),messenger.getOwner(),getThreadContact(),false);			
		messenger.sendOutoingMessage(this,nudgeMessage);
		setActivity();
		return nudgeMessage;
	}
	
	/**
	 * Local user send a voice clip. 
	 * 
	 * @param file
	 * @return the VoiceClip sent
	 */
	public ChatItem sendVoiceClip(File file,MsnObject msnObject){
		// false marks the clip as outgoing. file must not be null because its absolute path is
		// read here.
		ChatItem chatItem = new ChatVoiceClip(System.currentTimeMillis(),messenger.getOwner(),getThreadContact(),false,file.getAbsolutePath(),msnObject);
		messenger.sendOutoingMessage(this,chatItem);
		setActivity();
		return chatItem;
	}

	/**
	 * <p> Send a file to the thread contact.
	 * @param file
	 * @param preview
	 * 
	 * @return The {@link ChatItem} representing this FileTransfer
	 */
	public ChatItem sendFileTransferInvitation(File file,byte[] preview){
		// Uses the file and preview constructor, so transferInfo stays unset until setTransferInfo
		// is called.
		ChatFile chatItem = new ChatFile(System.currentTimeMillis(),messenger.getOwner(),getThreadContact(),false,file,preview);
		messenger.sendOutoingMessage(this,chatItem);
		setActivity();
		return chatItem;
	}
}
