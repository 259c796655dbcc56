package activities;

import adapters.EmoticonGetter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import fragments.MessengerServiceFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.core.addressbook.contacts.MsnContactList;
import messenger.core.buffer.DisplayPictureManager;
import messenger.core.event.MsnContactListListener;
import messenger.core.event.MsnMessengerListener;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.apps.P2PApplicationListener;

import services.MessengerService;
import services.MessengerServiceBinder;
import services.ServiceBinderListener;

/**
 * The abstract Class MessengerActivity.
 * 
 * Other ACtivities should extend this to gain access to the MessengerService
 * without worrying about handling the logic.
 */
public abstract class MessengerActivity extends SherlockFragmentActivity implements MessengerInterface, ServiceBinderListener {

	/** The Constant TAG. */
	private static final String TAG = MessengerActivity.class.getSimpleName();
	
	/** The messenger. */
	private MsnMessenger messenger;
	
	/** The messenger service. */
	private MessengerService messengerService;
	
	/** The binder. */
	private MessengerServiceBinder binder;
	
	/** The contact list. */
	private MsnContactList contactList;
	
	/** The file transfer listeners. */
	private final List<P2PApplicationListener> fileTransferListeners = new CopyOnWriteArrayList<P2PApplicationListener>(); 
	
	/** The contact list listeners. */
	private final List<MsnContactListListener> contactListListeners = new CopyOnWriteArrayList<MsnContactListListener>(); 
	
	/** The messenger listeners. */
	private final List<MsnMessengerListener> messengerListeners = new CopyOnWriteArrayList<MsnMessengerListener>();
	
	/**
	 * The Emoticon Getter of this service.
	 * used to handle custom emoticons for the GUI
	 */
	private EmoticonGetter emoticonGetter;
	
	/**
	 * The Display Picture Manager of this service.
	 * used to handle custom user images for the GUI 
	 */
	private DisplayPictureManager displayPictureManager;
	
	/** The messenger fragments. */
	private final List<MessengerServiceFragment> messengerFragments = new CopyOnWriteArrayList<MessengerServiceFragment>();
	
	/**
	 * Register service attached listener.
	 *
	 * @param fragment the fragment
	 */
	public synchronized void registerServiceAttachedListener(MessengerServiceFragment fragment){
		// Fragments that register before the service is attached are queued and notified once on
		// attach. Later ones are notified at once, and duplicates are ignored. This method and
		// onServiceAttached are synchronized, so a fragment cannot slip in between the null check
		// and the queue being cleared.
		if (messenger == null) {
			if (!messengerFragments.contains(fragment)) 
				messengerFragments.add(fragment);
		} 
		else fragment.onServiceAttached();
	}
	
	/**
	 * UnRegister service attached listener.
	 *
	 * @param fragment the fragment
	 */
	public synchronized void unRegisterServiceAttachedListener(MessengerServiceFragment fragment){
		if (messengerFragments.contains(fragment))
			messengerFragments.remove(fragment);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		binder = new MessengerServiceBinder(this, this);
		// If binding fails, there is no service to work with, so the activity closes.
		if (!binder.doBindService()){
			Toast.makeText(this, "Cannot bind to Messenger Service!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Gets the emoticon getter of the messenger service.
	 *
	 * @return the emoticon getter
	 */
	public EmoticonGetter getEmoticonGetter() {
		return emoticonGetter;
	}
	
	
	/**
	 * Gets the display picture manager of the messenger service.
	 *
	 * @return the display picture manager
	 */
	public DisplayPictureManager getDisplayPictureManager() {
		return displayPictureManager;
	}
	
	/**
	 * On service attached.
	 *
	 * @param messengerService the messenger service
	 */
	public synchronized void onServiceAttached(MessengerService messengerService){
		// A service without a messenger is stopped and this activity closes.
		if (messengerService!= null && messengerService.getMessenger() != null){
			messenger = messengerService.getMessenger();		
			this.messengerService = messengerService;

			contactList = messengerService.getMessenger().getAddressBook().getContactList();

			displayPictureManager = DisplayPictureManager.getInstance();
			emoticonGetter = EmoticonGetter.getInstance();

			// Iterating a CopyOnWriteArrayList walks a snapshot, so a registration during this
			// loop cannot break it.
			for (MessengerServiceFragment f : messengerFragments )
				f.onServiceAttached();

			// The queue is cleared because messenger is now set, and later fragments are notified
			// directly by registerServiceAttachedListener.
			messengerFragments.clear();
			
			// Listeners registered before the attach are added to the dispatcher here. Those
			// registered afterwards are added directly by the register methods.
			registerCallBacks();
		}
		else{
			Intent i = new Intent(this, MessengerService.class);
	        stopService(i);
			finish();
		}
	}
	
	/**
	 * Register call backs.
	 */
	private void registerCallBacks(){
		if (messenger != null){
			for (MsnContactListListener listener : contactListListeners)
				messenger.getEventDispatcher().addContactListListener(listener);
			
			for (MsnMessengerListener listener : messengerListeners)
				messenger.getEventDispatcher().addMessengerListener(listener);
			
			for (P2PApplicationListener listener : fileTransferListeners)
				messenger.getEventDispatcher().addApplicationListener(listener);
		}
		if (messengerService != null){
			messengerService.addServiceListener(this);
		}	
	}
	
	/**
	 * UnRegister contactList listener.
	 *
	 * @param listener the listener
	 */
	public void unRegisterContactListListener(MsnContactListListener listener){
		// The dispatcher is touched only for listeners held in this activity's own list.
		if (contactListListeners.remove(listener)){
			if (messenger != null) messenger.getEventDispatcher().removeContactListListener(listener);
		}
	}
	
	/**
	 * UnRegister messenger listener.
	 *
	 * @param listener the listener
	 */
	public void unRegisterMessengerListener(MsnMessengerListener listener){
		if (messengerListeners.remove(listener)){
			if (messenger != null) messenger.getEventDispatcher().removeMessengerListener(listener);
		}
	}

	/**
	 * UnRegister file transfer listener.
	 *
	 * @param listener the listener
	 */
	public void unRegisterFileTransferListener(P2PApplicationListener listener){
		if (fileTransferListeners.remove(listener)){
			if (messenger != null) messenger.getEventDispatcher().removeApplicationListener(listener);
		}
	}
	
	/**
	 * UnRegister call backs.
	 */
	private void unRegisterCallBacks(){
		if (messenger != null){
			for (MsnContactListListener listener : contactListListeners)
				messenger.getEventDispatcher().removeContactListListener(listener);
			
			for (MsnMessengerListener listener : messengerListeners)
				messenger.getEventDispatcher().removeMessengerListener(listener);
			
			for (P2PApplicationListener listener : fileTransferListeners)
				messenger.getEventDispatcher().removeApplicationListener(listener);
		}
		if (messengerService != null){
			messengerService.removeServiceListener(this);
		}
	}
	
	/**
	 * On service detached.
	 */
	public void onServiceDettached(){
		// Losing the service while not finishing sends the user back to the login screen.
		if (!isFinishing()){
			Intent intent = new Intent(this, ActivityLogin.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Callback triggered when a service is connected.
	 * The parameter represents the MsnMessenger created.
	 */
	public void onMessengerConnected(MsnMessenger messenger){}
	
	/**
	 * Callback triggered when a service is disconnected.
	 * The messenger which was associated with the service is not valid anymore.
	 *
	 */
	public void onMessengerDisconnected(){}
	
	/**
	 * Gets the messenger.
	 *
	 * @return the messenger
	 */
	public MsnMessenger getMessenger(){
		return messenger;
	}
	
	/**
	 * Gets the messenger service.
	 *
	 * @return the messenger service
	 */
	public MessengerService getMessengerService(){
		return messengerService;
	}
	
	/**
	 * Register contact list listener.
	 *
	 * @param listener the listener
	 */
	public synchronized void registerContactListListener(MsnContactListListener listener){
		// The list is kept even while messenger is null, so the listener can be added on attach
		// and removed on destroy. Duplicates are ignored.
		if (!contactListListeners.contains(listener)){
			contactListListeners.add(listener);
			if (messenger != null)
				messenger.getEventDispatcher().addContactListListener(listener);
		} 
	}
	
	/**
	 * Register messenger listener.
	 *
	 * @param listener the listener
	 */
	public synchronized void registerMessengerListener(MsnMessengerListener listener){
		if (!messengerListeners.contains(listener)){
			messengerListeners.add(listener);
			if (messenger != null)
				messenger.getEventDispatcher().addMessengerListener(listener);
		} 
	}

	/**
	 * Register file transfer listener.
	 *
	 * @param listener the listener
	 */
	public synchronized void registerFileTransferListener(P2PApplicationListener listener){
		if (!fileTransferListeners.contains(listener)){
			fileTransferListeners.add(listener);
			if (messenger != null)
				messenger.getEventDispatcher().addApplicationListener(listener);
		} 
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy(){
		// Dispatcher removal happens only while bound, but the lists are cleared in every case.
		if (binder.isBound()){
			unRegisterCallBacks();
			binder.doUnbindService();
		}

		// The lists are cleared after unRegisterCallBacks, which iterates them to remove each
		// listener.
		messengerListeners.clear();
		contactListListeners.clear();
		fileTransferListeners.clear();
		
		super.onDestroy();
	}
	
	/**
	 * Gets the contact list.
	 *
	 * @return the contact list
	 */
	public MsnContactList getContactList(){
		return contactList;
	}
	
	/**
	 * Checks if is messenger connected.
	 *
	 * @return true, if is messenger connected
	 */
	protected boolean isMessengerConnected(){
		// Connected only when a messenger is attached and reports itself connected.
		return (messenger != null && messenger.isConnected());
	}
	
	/**
	 * Checks if is bound.
	 *
	 * @return true, if is bound
	 */
	public boolean isBound(){
		return binder.isBound();
	}
}
