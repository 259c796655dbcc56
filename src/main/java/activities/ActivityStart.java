/*
 * Picks the first screen on launch. If MessengerService is already running, it goes to the main
 * screen. If a stored automatic sign-in user is found in the database, it opens the sign-in
 * progress screen. Otherwise it opens the login screen. Only the sign-in branch keeps this
 * activity alive, so that onActivityResult can route the user to the main or login screen.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import database.DbAdapter;
import database.User;

import preferences.ApplicationPreferences;

import services.MessengerService;

/**
 * The Class ActivityStart.
 * This class decides which Activity to show when the application is opened
 * It can go to the following: the login screen, signing in screen or the main contacts screen
 */
public class ActivityStart extends Activity {
    /** Request code for the ActivitySignIn */
    private static final int LOGIN_ACTIVITY = 0;
    
    /** The Constant TAG. */
    private static final String TAG = ActivityStart.class.getSimpleName();
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = null;
        

        if (MessengerService.isRunning()){
        	
            i = new Intent(this, MainActivity.class);
        	startActivity(i);
        	finish();
        }
        else{
        	 
            ApplicationPreferences appPrefs = new ApplicationPreferences(this);
            // A stored automatic sign-in user name is looked up in the database; if the record is
            // missing, the login screen is shown instead.
            if (appPrefs.getSignInAutomaticallyUser() != null){
            	DbAdapter dbAdapter=  new DbAdapter(this);
       	 		// The database is opened only for this single lookup and closed straight after it.
       	 		dbAdapter.open();
       	 		User lastUser = dbAdapter.fetchUser(appPrefs.getSignInAutomaticallyUser());
       	 		dbAdapter.close();
       	 		
       	 		if (lastUser != null){

	             	i = new Intent(this, ActivitySignIn.class);
	                i.putExtra("user", lastUser.getId());
	                i.putExtra("password", lastUser.getPassword());
	                i.putExtra("status", lastUser.getLoginStatus());
                    // No finish() here: this activity must stay alive to receive the sign-in
                    // result in onActivityResult.
                    startActivityForResult(i, LOGIN_ACTIVITY);
       	 		}
       	 		else{
       	 			i = new Intent(this, ActivityLogin.class);
       	 			startActivity(i);
       	 			finish();
       	 		}
            }	
            else{
            	i = new Intent(this, ActivityLogin.class);
            	startActivity(i);
            	finish();
            }
        }
    }
  
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_ACTIVITY){
        	// Only RESULT_OK leads to the main screen. Back, a failed sign-in or missing extras
        	// all return RESULT_CANCELED and send the user to the login screen.
        	if (resultCode == RESULT_OK){
            	Intent i = new Intent(this, MainActivity.class);
            	startActivity(i);
            	finish();
        	}
        	else{
        		Intent i = new Intent(this, ActivityLogin.class);
        		startActivity(i);
        		finish();
        	}
        }
    }
 }
