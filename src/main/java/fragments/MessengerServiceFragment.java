/*
 * Contract between MessengerInterface hosts and fragments that build their content once the
 * messenger service is available.
 */
package fragments;

import activities.MessengerInterface;

public interface MessengerServiceFragment {
	public void onServiceAttached();
	public void initializeContent(MessengerInterface messengerInterface);
	public void destroyContent(MessengerInterface messengerInterface);
}
