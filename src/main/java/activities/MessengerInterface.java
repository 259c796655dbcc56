/*
 * Contract for the host activity: it hands out the messenger service, the core messenger, the
 * display-picture manager, the emoticon getter and the contact list. Fragments and listeners
 * subscribe and unsubscribe through it for service attachment, messenger, contact-list and
 * file-transfer events. Each register method is paired with an unRegister method that takes the
 * same listener type.
 */
package activities;

import adapters.EmoticonGetter;

import fragments.MessengerServiceFragment;

import messenger.core.addressbook.contacts.MsnContactList;
import messenger.core.buffer.DisplayPictureManager;
import messenger.core.event.MsnContactListListener;
import messenger.core.event.MsnMessengerListener;
import messenger.core.impl.MsnMessenger;
import messenger.core.p2p.apps.P2PApplicationListener;

import services.MessengerService;

public interface MessengerInterface {
    public abstract MessengerService getMessengerService();
    public abstract MsnMessenger getMessenger();
    public abstract DisplayPictureManager getDisplayPictureManager();
    public abstract EmoticonGetter getEmoticonGetter();
    public abstract MsnContactList getContactList();
    
    public abstract void registerServiceAttachedListener(MessengerServiceFragment listener);
    public abstract void unRegisterServiceAttachedListener(MessengerServiceFragment listener);
   
    public abstract void registerMessengerListener(MsnMessengerListener listener);
    public abstract void unRegisterMessengerListener(MsnMessengerListener listener);
    
    public abstract void registerContactListListener(MsnContactListListener listener);
    public abstract void unRegisterContactListListener(MsnContactListListener listener);
    
    /**
     * File transfers are observed with the P2P application listener type rather than a
     * transfer-specific listener.
     */
    public abstract void registerFileTransferListener(P2PApplicationListener listener);
    public abstract void unRegisterFileTransferListener(P2PApplicationListener listener);
}
