/*
 * Wraps bindService and unbindService around one fixed ServiceConnection and a bound flag. A
 * client calls doBindService, receives the MessengerService through onServiceAttached, and later
 * calls doUnbindService. The methods are synchronized so the flag stays consistent across threads.
 */
package services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a client to MessengerService and reports the service to its ServiceBinderListener.
 * Binding creates the service if needed, but not its messenger.
 */
public class MessengerServiceBinder {

	private final Context context;
	private final ServiceBinderListener listener;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because MessengerService.onBind returns its LocalBinder within this
			// process.
			listener.onServiceAttached(((MessengerService.LocalBinder) service).getService());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Called only when the service's process is gone.
			listener.onServiceDettached();
		}
	};

	public MessengerServiceBinder(Context context, ServiceBinderListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * @return false when the service cannot be bound
	 */
	public synchronized boolean doBindService() {
		// The flag takes bindService's result, so after a failed bind doUnbindService does
		// nothing.
		bound = context.bindService(new Intent(context, MessengerService.class), connection, Context.BIND_AUTO_CREATE);
		return bound;
	}

	/**
	 * Does nothing when not bound.
	 */
	public synchronized void doUnbindService() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	}

	public synchronized boolean isBound() {
		return bound;
	}
}
