/*
 * Base class for screen fragments that share the host activity's messenger connection through
 * MessengerInterface. Content setup waits for the messenger. It runs in onViewCreated when the
 * messenger is already available, or later via onServiceAttached after the fragment registers as a
 * listener. Teardown in onDestroyView calls destroyContent and unregisters, so callbacks stop with
 * the view.
 */
package fragments;

import activities.MessengerInterface;

import adapters.EmoticonGetter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

import messenger.core.buffer.DisplayPictureManager;
import messenger.core.impl.MsnMessenger;

import services.MessengerService;

public abstract class MessengerFragment extends SherlockFragment implements
		MessengerServiceFragment {

	/**
	 * Set in onAttach; every getter below reads through it, so they must not be called before
	 * attach.
	 */
	protected MessengerInterface messengerInterface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			messengerInterface = (MessengerInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MessengerInterface");
		}
	}

	protected MsnMessenger getMessenger() {
		return messengerInterface.getMessenger();
	}

	protected MessengerService getMessengerService() {
		return messengerInterface.getMessengerService();
	}

	protected EmoticonGetter getEmoticonGetter() {
		return messengerInterface.getEmoticonGetter();
	}

	protected DisplayPictureManager getDisplayPictureManager() {
		return messengerInterface.getDisplayPictureManager();
	}

	protected boolean isMessengerConnected() {
		MsnMessenger messenger = getMessenger();
		return messenger != null ? messenger.isConnected() : false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A null messenger means the service is not bound yet, so setup is deferred to the
		// service-attached callback.
		if (getMessenger() != null) {
			initializeContent(messengerInterface);
		} else {
			messengerInterface.registerServiceAttachedListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		destroyContent(messengerInterface);
		// Unregistering is done unconditionally, whether or not this fragment was registered.
		messengerInterface.unRegisterServiceAttachedListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void onServiceAttached() {
		initializeContent(messengerInterface);
	}

}
