/*
 * Base class for dialogs that need the messenger connection held by their host activity. The host
 * must implement MessengerInterface. Once the view exists, subclasses get initializeContent right
 * away if the messenger is already available. Otherwise the fragment registers as a listener and
 * is initialized when the service attaches. When the view is torn down, destroyContent runs and
 * the listener is removed, so a late attach does not reach a destroyed view.
 */
package fragments;

import activities.MessengerInterface;

import adapters.EmoticonGetter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import messenger.core.buffer.DisplayPictureManager;
import messenger.core.impl.MsnMessenger;

import services.MessengerService;

public abstract class MessengerDialogFragment extends DialogFragment implements
		MessengerServiceFragment {

	private MessengerInterface messengerInterface;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 lets the dialog use the default theme for STYLE_NORMAL.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is rethrown with a message naming the activity, so a host that does not
			// implement the interface fails on attach.
			messengerInterface = (MessengerInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MessengerInterface");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (getMessenger() != null) {
			initializeContent(messengerInterface);
		} else {
			messengerInterface.registerServiceAttachedListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		// destroyContent runs even if initializeContent never did, so subclasses must cope with
		// content that was never set up.
		destroyContent(messengerInterface);
		messengerInterface.unRegisterServiceAttachedListener(this);
		super.onDestroyView();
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
		// A missing messenger counts as not connected.
		return messenger != null ? messenger.isConnected() : false;
	}

	@Override
	public void onServiceAttached() {
		initializeContent(messengerInterface);
	}

}
