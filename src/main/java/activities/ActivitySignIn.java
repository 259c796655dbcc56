/*
 * Shows a progress screen while a messenger sign-in runs in the background, then returns RESULT_OK
 * or RESULT_CANCELED to the caller. onCreate reads the user, password and status extras and hands
 * them to SignInTask. SignInTask starts MessengerService on a worker thread and binds to it. Once
 * the service attaches, the task registers two listeners on the messenger's event dispatcher and
 * calls login. The listeners post progress text to the UI thread and, on completion or failure,
 * release the service and finish the activity. stopSignIn is the shared teardown used by the back
 * key and by both failure callbacks.
 */
package activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;

import constants.Status;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import messenger.core.event.MsnContactListAdapter;
import messenger.core.event.MsnMessengerAdapter;
import messenger.core.exception.IncorrectPasswordException;
import messenger.core.exception.LoginException;
import messenger.core.exception.MsnProtocolException;
import messenger.core.impl.MsnMessenger;
import messenger.core.session.MsnSession;

import services.MessengerService;
import services.MessengerServiceBinder;
import services.ServiceBinderListener;

/**
 * The Class ActivitySignIn.
 * This Activity displays a dialog quickly before entering MainActivity
 * It allows synchronization to finish before entering the mainscreen
 */
public class ActivitySignIn extends Activity {
	
	/** The text view sign in. */
	private TextView textViewSignIn;
	
	/** The background sign in task. */
	private SignInTask backgroundSignInTask;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_sign_in);
		
		textViewSignIn = (TextView) findViewById(R.id.textViewSignIn);

		Bundle extras = getIntent().getExtras();
		// Without extras there are no credentials to sign in with, so the activity closes at once;
		// no result was set, so the caller receives RESULT_CANCELED.
		if (extras != null){
			String user = extras.getString("user");
			String password = extras.getString("password");
			// getInt yields Status.ONLINE when the "status" extra is absent.
			Integer status = extras.getInt("status", Status.ONLINE);
			// The task is only created here, so backgroundSignInTask stays null when the activity
			// finished for lack of extras; onBackPressed checks for that.
			backgroundSignInTask = new SignInTask(user, password, status);
			backgroundSignInTask.start();	
		}
		else{
			
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed() {
		// Back tears down the sign-in (listeners, logout, service stop and unbind) before
		// cancelling, so the service started by start() does not outlive this screen.
		if (backgroundSignInTask  != null)
			backgroundSignInTask.stopSignIn();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * The Class SignInTask displays helpful info on sign in
	 */
	private class SignInTask implements ServiceBinderListener{
		
		/** The my contact listener. */
		private ContactListListener myContactListener = new ContactListListener();
		
		/** The my messenger listener. */
		private MessengerEventListener myMessengerListener = new MessengerEventListener();
		
		/** The synced members and contacts. */
		private int syncedMembers = 0, syncedContacts = 0;
		
		/** The messenger. */
		private MsnMessenger messenger = null;
		
		/** The user and password. */
		private String user, password;
		
		/** The status. */
		private int status;
		
		/** The binder. */
		private MessengerServiceBinder binder;
		
		/**
		 * Instantiates a new sign in task.
		 * 
		 */
		public SignInTask(String user, String password, int status){
			
			// Runs on the UI thread from onCreate, which is why the text can be set directly here;
			// the binder is created now, but binding waits until start() has started the service.
			this.user = user;
			this.password = password;
			this.status = status;
			textViewSignIn.setText(R.string.connecting);
			// The task itself is passed as the listener, so onServiceAttached is delivered to the
			// task rather than to the activity.
			binder =  new MessengerServiceBinder(ActivitySignIn.this, this);
			
			
		}
		
		/**
		 * Stop sign in.
		 */
		private void stopSignIn(){
			
		
			// Listeners are removed before logout so that events raised by the logout are no
			// longer delivered to a screen that is closing.
			unregisterCallbacks();
			if (messenger != null){
				
				messenger.logout();
			}

			// The service was started with startService, so unbinding alone would not stop it; it
			// is stopped explicitly and then unbound.
			Intent i = new Intent(ActivitySignIn.this, MessengerService.class);
	        ActivitySignIn.this.stopService(i);	
			binder.doUnbindService();
			
		}
		
		/**
		 * Unregister call backs.
		 */
		private  void unregisterCallbacks(){
			// Does nothing until onServiceAttached has stored a messenger, so calling stopSignIn
			// before the service attaches only stops and unbinds the service.
			if (messenger != null){
				messenger.getEventDispatcher().removeContactListListener(myContactListener);
				messenger.getEventDispatcher().removeMessengerListener(myMessengerListener);

			}
		}
		
		/**
		 * Register call backs.
		 */
		private  void registerCallbacks(){
			if (messenger != null){
				
				messenger.getEventDispatcher().addContactListListener(myContactListener);
				messenger.getEventDispatcher().addMessengerListener(myMessengerListener);
			}
		}
		
		/**
		 * Start.
		 */
		public void start() {
			
			// Starting and binding the service happen off the UI thread; the extras repeat what
			// onCreate received, with the user name lowercased and auto_login set to false.
			new Thread() {
				public void run() {
					
					Intent i = new Intent(ActivitySignIn.this, MessengerService.class);
					i.putExtra("start_reason", 1);
					i.putExtra("user", user.toLowerCase());
					i.putExtra("password", password);
					i.putExtra("status", status);
					i.putExtra("auto_login", false);
			        // startService returns null when the service cannot be found; then no bind is
			        // attempted and the screen keeps showing the connecting text.
			        if (ActivitySignIn.this.startService(i) != null){
			        	
			        	binder.doBindService();
			        }	
				}				
			}.start();			
		}
		
		
		public void onServiceAttached(MessengerService messengerService) {

			// Listeners are registered before login so the first events, loginStarted and the sync
			// progress, are not missed; with no messenger nothing is registered and login is not
			// called.
			messenger = messengerService.getMessenger();
			if (messenger != null){
				registerCallbacks();
		    	messenger.login();
			}
		}
		
		/**
		 * No action on detach; teardown is driven by the messenger's completion and failure events
		 * or by the back key.
		 */
		public void onServiceDettached() {
			
		}
		
		public void onMessengerConnected(MsnMessenger messenger) {}
		
		public void onMessengerDisconnected() {}
		
		/**
		 * Shows the synchronization progress of the contact list.
		 */
		private class ContactListListener extends MsnContactListAdapter{

			@Override
			public void membershiptSyncStarted(MsnMessenger m) {
				// Each listener method posts its text change with runOnUiThread, because the
				// TextView may only be changed on the UI thread.
				runOnUiThread(new Runnable() {
		            public void run() {
		            	textViewSignIn.setText(getString(R.string.synchronizing_membership) + "...");
		            }
		        });
			}

			@Override
			public void contactSyncProgress() {
				
				runOnUiThread(new Runnable() {
		            public void run() {
		            	// The counter is incremented inside the posted runnable, so it is only
		            	// read and written on the UI thread; after the third event the text ends
		            	// in "(3)...".
		            	syncedContacts++;
		            	textViewSignIn.setText(getString(R.string.synchronizing_addressbook) + " (" + syncedContacts + ")...");

		            	
		            }
		        });
			}

			@Override
			public void membershipSyncProgress() {
				runOnUiThread(new Runnable() {
		            public void run() {
		            	// Membership progress keeps its own count, separate from the address-book
		            	// count, and also starts from zero.
		            	syncedMembers++;
		            	textViewSignIn.setText(getString(R.string.synchronizing_membership) + " (" + syncedMembers + ")...");
		            	
		            }
		        });
			}

			@Override
			public void contactListSyncStarted(MsnMessenger m) {
				runOnUiThread(new Runnable() {
		            public void run() {
		            	textViewSignIn.setText(getString(R.string.synchronizing_addressbook) + "...");
		            }
		        });
			}

			@Override
			public void ownerRoamingSyncStarted(MsnMessenger m) {
				runOnUiThread(new Runnable() {
		            public void run() {
		            	
		            	textViewSignIn.setText(getString(R.string.synchronizing_live_profile) + "...");
		            }
		        });	
			}

		}	
		
		/**
		 * The Class MessengerEventListener.
		 */
		private class MessengerEventListener extends MsnMessengerAdapter{

			@Override
			public void loginStarted(MsnMessenger m) {
				runOnUiThread(new Runnable() {
		            public void run() {
		            	textViewSignIn.setText(getString(R.string.signing_in) + "...");
		            }
		        });
			}

			@Override
			public void logout(MsnMessenger m, MsnSession.DisconnectReason reason) {}

			@Override
			public void signInContactListProblem(MsnMessenger m) {
				// The toast and finish are posted to the UI thread, while stopSignIn runs
				// immediately on the calling thread, so logout and service shutdown can begin
				// before the screen closes.
				runOnUiThread(new Runnable() {
		            public void run() {
		            	Toast.makeText(ActivitySignIn.this, getString(R.string.error_with_contact_list),Toast.LENGTH_LONG).show();
		            	setResult(RESULT_CANCELED);
		            	finish();
		            }
		        });
				stopSignIn();
			}

			@Override
			public void signInCompleted(MsnMessenger m) {
				// On success only the listeners and the binding are released; the service was
				// started with startService, so it keeps running with its logged-in messenger.
				unregisterCallbacks();
				binder.doUnbindService();
				runOnUiThread(new Runnable() {
		            public void run() {		            	
		            	
		            	// RESULT_OK is what makes ActivityStart open MainActivity.
		            	setResult(RESULT_OK);
		    			finish();
		            }
		        });
				
			}

			@Override
			public void exceptionCaught(MsnMessenger m, final Throwable e) {
				
				runOnUiThread(new Runnable() {
		            public void run() {
		            	// Teardown runs first. The exception type then picks the message: login
		            	// and password errors, socket and host errors, protocol errors, and
		            	// anything else falls through to the report dialog.
		            	stopSignIn();
		            	if (e instanceof LoginException || e instanceof IncorrectPasswordException){
		            		Toast.makeText(ActivitySignIn.this, getString(R.string.error_login),Toast.LENGTH_LONG).show();
		            	} 

		            	else if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof SocketTimeoutException){
		            		Toast.makeText(ActivitySignIn.this, getString(R.string.error_socket),Toast.LENGTH_LONG).show();
		            	}
		            	else if (e instanceof MsnProtocolException){
		            		MsnProtocolException ex = (MsnProtocolException) e;
		            		
		    				// The error_message string carries a %e placeholder that is replaced
		    				// with the protocol exception's getString() text.
		    				Toast.makeText(ActivitySignIn.this, 
		    						getString(R.string.error_message).replace("%e", ex.getString()), 
		    						Toast.LENGTH_LONG).show();
		            	}
		            	else{
		            		
		            		
		            		// Any other exception gets a dialog that cannot be cancelled and
		            		// offers to send an error report by mail.
		            		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignIn.this);
		        			
		        			builder.setTitle(getString(R.string.error_unknown));
		        			builder.setMessage(getString(R.string.send_reporting));
		        			builder.setCancelable(false);
		        			
		        			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        				
		        				public void onClick(DialogInterface dialog, int which) {

		        					// The mail body holds the app version, the exception's
		        					// toString and one indented line per stack frame. A chooser
		        					// lets the user pick the mail app.
		        					Intent mailIntent = new Intent(Intent.ACTION_SEND);
		        					mailIntent.setType("plain/text");
		        					mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@errors.example"});
		        					mailIntent.putExtra(Intent.EXTRA_SUBJECT, "ERROR - " + getString(R.string.app_name) + " " + getString(R.string.app_version));

		        					StringBuilder err = new StringBuilder();
		        	            	err.append("Talkdroid version:\n" + "   " + getString(R.string.app_version) + "\n");
		        	            	err.append("Stacktrace:\n" + "   " +  e.toString() + "\n");

		        	            	for (StackTraceElement el : e.getStackTrace()){
		        	            		err.append("   " + el.toString() + "\n");
		        	            	}
		        	            	
		        					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, err.toString());
		        					startActivity(Intent.createChooser(mailIntent, "Send mail..."));	        					
		        				}
		        			});

		        			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {      				
		        				// Cancel only closes the dialog; the dismiss listener still
		        				// finishes with RESULT_CANCELED.
		        				public void onClick(DialogInterface dialog, int which) {
		        					
		        				}
		        			});	
		        			
		        			AlertDialog ad = builder.create();
		        			// The screen closes once the dialog is answered, not under it.
		        			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        				public void onDismiss(DialogInterface dialog) {
		        					setResult(RESULT_CANCELED);
		        					finish();
		        				}
		        			});
		        			ad.show();
		            		// Returning here skips the finish below, so the activity stays open
		            		// until the dialog is dismissed.
		            		return;
		            		
		            	}
		            	
		            	// Every failure path ends with RESULT_CANCELED, which ActivityStart turns
		            	// into the login screen; the report dialog's path when it is dismissed.
		            	setResult(RESULT_CANCELED);
						finish();	
		            }
		        });
			}	
		}
		
		

		
	}

	

}
