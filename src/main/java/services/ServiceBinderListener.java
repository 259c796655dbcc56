package services;

import messenger.core.impl.MsnMessenger;

/**
 * Callbacks for clients bound to MessengerService and its messenger connection.
 */
public interface ServiceBinderListener {
  
	public void onServiceAttached(final MessengerService service);

    public void onServiceDettached();

    public void onMessengerConnected(MsnMessenger messenger);
    
    public void onMessengerDisconnected();
}
