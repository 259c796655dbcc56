/*
 * Runs the account entry screen: a typed e-mail address is looked up in the local user database
 * and, when found, fills the password, the remember boxes and the presence status. Pressing sign
 * in checks the input, stores or updates the account as the boxes say, and starts ActivitySignIn
 * for a result; only a RESULT_OK reply opens MainActivity and closes this screen. The database is
 * opened in onResume and closed in onPause, so lookups happen between the two. The field
 * currentUser, set by the text watcher, is read by the checkbox listeners, the menu and the delete
 * task to decide what they act on.
 */
package activities;

import adapters.StatusAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import constants.Status;

import database.DbAdapter;
import database.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import messenger.core.util.EmailValidator;
import messenger.core.util.StorageManager;

import preferences.ApplicationPreferences;

public class ActivityLogin extends SherlockActivity {

	/**
	 * Request code that pairs the ActivitySignIn launch with onActivityResult.
	 */
	private static final int LOGIN_ACTIVITY = 0;
	private ApplicationPreferences appPrefs;
	/**
	 * Stored account matching the typed address, or null when the text is not a valid address or
	 * has no record; most listeners do nothing while it is null.
	 */
	private User currentUser;
	private DbAdapter dbAdapter;
	/**
	 * Suggestions of stored account ids for the login field, refilled on every resume.
	 */
	private ArrayAdapter<String> userAdapter;

	private CheckBox signInAutomatically, rememberPassword, rememberUser;
	private Button signInButton;
	private AutoCompleteTextView userLogin;
	private ImageButton signInStatusButton;
	private EditText userPassword;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == LOGIN_ACTIVITY) && (resultCode == RESULT_OK)) {
			String user = this.userLogin.getEditableText().toString();
			// The box's enabled state follows remember password (see its listener), so a disabled
			// box is ignored even if it stays checked.
			if (this.signInAutomatically.isEnabled() && this.signInAutomatically.isChecked()) {
				this.appPrefs.setSignInAutomatically(user);
			}
			Intent mIntent = new Intent(this, MainActivity.class);
			startActivity(mIntent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		this.userLogin = (AutoCompleteTextView) findViewById(R.id.edittext_user_login);
		this.userPassword = (EditText) findViewById(R.id.edittext_user_password);
		this.rememberUser = (CheckBox) findViewById(R.id.checkbox_remember_account);
		this.rememberPassword = (CheckBox) findViewById(R.id.checkbox_remember_password);
		this.signInAutomatically = (CheckBox) findViewById(R.id.checkbox_signin_automatically);
		this.signInButton = (Button) findViewById(R.id.button_sign_in);
		this.signInStatusButton = (ImageButton) findViewById(R.id.button_sign_in_status);

		// The watcher runs on every edit, including the setText in onResume, and loads the form
		// from the matching stored account.
		this.userLogin.addTextChangedListener(new OnUserChanged());

		this.rememberUser.setOnCheckedChangeListener(new OnRememberUserChanged());

		// Unchecking remember password disables auto sign-in and, if the current account is the
		// one stored for auto sign-in, removes that setting. Because setChecked also fires this
		// listener when the state changes, the text watcher reaches here when it loads an account
		// that has no saved password.
		this.rememberPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				signInAutomatically.setEnabled(isChecked);
				if (!signInAutomatically.isEnabled() && currentUser != null
								&& currentUser.getId().equalsIgnoreCase(appPrefs.getSignInAutomaticallyUser()))
					appPrefs.setSignInAutomatically(null);
			}
		});

		// Unchecking cancels auto sign-in only when the stored auto sign-in account is the current
		// one, compared without case.
		this.signInAutomatically.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked && currentUser != null
								&& currentUser.getId().equalsIgnoreCase(appPrefs.getSignInAutomaticallyUser()))
					appPrefs.setSignInAutomatically(null);
			}
		});

		this.signInButton.setOnClickListener(new OnSignInPressed());

		// The button's tag carries the chosen status as an Integer; the dialog row index is used
		// directly as that status value, for both the icon and the tag.
		this.signInStatusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
				builder.setTitle(R.string.status);

				StatusAdapter adapter = new StatusAdapter(ActivityLogin.this);
				// Marks the row of the status now held in the tag.
				adapter.setSeletect((Integer) signInStatusButton.getTag());

				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						signInStatusButton.setImageResource(Status.getStatusResourceImage(item));
						signInStatusButton.setTag(item);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		this.appPrefs = new ApplicationPreferences(this);
		this.dbAdapter = new DbAdapter(this);
		// Rows use row_autocomplete_user and show the id in textview_email.
		this.userAdapter = new ArrayAdapter<String>(this, R.layout.row_autocomplete_user, R.id.textview_email);
		this.userLogin.setAdapter(this.userAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing here pairs with open in onResume. The last user is saved as null when the text
		// matched no stored account, so the next resume starts with an empty field.
		this.dbAdapter.close();
		this.appPrefs.setLastUserId((currentUser != null) ? currentUser.getId() : null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.dbAdapter.open();
		// Rebuilds the suggestions from the database, then restores the last used id, whose
		// setText triggers OnUserChanged to fill in the rest of the form.
		ArrayList<User> userList = this.dbAdapter.fetchAllUsers();
		this.userAdapter.clear();
		for (int i = 0; i < userList.size(); i++) {
			this.userAdapter.add(userList.get(i).getId());
			this.userAdapter.notifyDataSetChanged();
		}
		String lastUser = this.appPrefs.getLastUserId();
		this.userLogin.setText(lastUser);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem clearCache = menu.findItem(R.id.menu_clear_cache);

		// Clearing cache is offered only while the typed address matches a stored account, though
		// the dialog then lists every account folder.
		clearCache.setEnabled(currentUser != null);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_create_account: {
				// Opens the account registration page in a browser.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accountservices.passport.net/reg.srf?id=10"));
				startActivity(myIntent);
				break;
			}
			case R.id.menu_proxy: {
				Intent intent = new Intent(this, ActivityConnectionPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.menu_clear_cache: {
				// Each subdirectory of Accounts under the app files directory holds one account's
				// cache; plain files there are skipped, and a missing folder gives a null listing
				// that is treated as empty.
				final File cacheFolder = new File(getFilesDir(), "Accounts");
				final ArrayList<String> folders = new ArrayList<String>();
				File[] files = cacheFolder.listFiles();
				if (files != null)
					for (File file : files) {
						if (file.isDirectory())
							folders.add(file.getName());
					}
				if (folders.size() > 0) {
					CharSequence[] items = new CharSequence[folders.size()];
					folders.toArray(items);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.select_account));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int item) {
							// Works on the folder picked in the first dialog, found by its
							// position in folders.
							final File userCache = new File(cacheFolder, folders.get(item));
							final File addressbookCache = new File(userCache, "contacts.db");
							final File chatHistoryCache = new File(userCache, "messages.db");
							final File tilesCache = new File(userCache, "UserTiles");

							AlertDialog.Builder build = new AlertDialog.Builder(ActivityLogin.this);
							build.setTitle(getString(R.string.items_to_clear));
							build.setCancelable(true);
							// data holds the labels of the caches that exist and dataValue the
							// matching type code (1 address book, 2 chat history, 3 images) at the
							// same position, because rows are only added for existing files.
							// Example: with only messages.db and UserTiles present, data has two
							// rows and dataValue is [2, 3], so row 0 maps to chat history.
							ArrayList<String> data = new ArrayList<String>();
							final ArrayList<Integer> dataValue = new ArrayList<Integer>();

							if (addressbookCache.exists()) {
								data.add(getString(R.string.addressbook));
								dataValue.add(1);
							}

							if (chatHistoryCache.exists()) {
								data.add(getString(R.string.chat_history));
								dataValue.add(2);
							}

							if (tilesCache.exists()) {
								data.add(getString(R.string.images));
								dataValue.add(3);
							}

							String[] strings = new String[data.size()];
							// Selection state per row, all false at first, updated in place by the
							// multi-choice listener and read when OK is pressed.
							final boolean[] checked = new boolean[data.size()];
							Arrays.fill(checked, Boolean.FALSE);
							data.toArray(strings);

							DialogInterface.OnMultiChoiceClickListener onClick = new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									checked[which] = isChecked;
								}
							};

							build.setMultiChoiceItems(strings, checked, onClick);

							build.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// When every row is ticked, the whole account folder is
									// removed instead of the single items; with no rows at all the
									// loop leaves clearAll true, so the folder is removed as well.
									// A toast appears only in the whole-folder case and only if
									// deleteDir reports success.
									boolean clearAll = true;
									for (boolean check : checked) {
										clearAll &= check;
									}
									if (clearAll) {
										if (StorageManager.deleteDir(userCache)) {
											Toast.makeText(ActivityLogin.this, getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
										}
									} else {
										int type;
										for (int i = 0; i < checked.length; i++) {
											if (checked[i]) {
												// Translates the row position back to its cache type
												// through dataValue.
												type = dataValue.get(i);
												switch (type) {
													case 1: {
														addressbookCache.delete();
														break;
													}
													case 2: {
														chatHistoryCache.delete();
														break;
													}
													case 3: {
														StorageManager.deleteDir(tilesCache);
														break;
													}
												}
											}
										}
									}
								}
							});

							build.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							build.show();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					Toast.makeText(this, getString(R.string.no_cache_data), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.menu_info: {
				Intent aboutIntent = new Intent(this, InfoActivity.class);
				startActivity(aboutIntent);
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Deletes a stored account off the UI thread, first the database record and then its cache
	 * folder, while a non-cancelable progress dialog blocks the screen. It is started from the
	 * remember-user confirmation with the current account id.
	 */
	private class DeleteUserTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progress;

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			// On success the form is reset to the no-account state. currentUser is cleared before
			// the checkboxes change, so their listeners see no account and do not act on the
			// deleted one.
			if (result) {
				userAdapter.remove(currentUser.getId());
				currentUser = null;
				userPassword.setText("");
				rememberUser.setChecked(false);
				rememberPassword.setChecked(false);
				signInStatusButton.setImageResource(R.drawable.presence_online);
				signInStatusButton.setTag(constants.Status.ONLINE);
				Toast.makeText(ActivityLogin.this, getString(R.string.user_deleted), Toast.LENGTH_LONG).show();
			} else {
				// On failure the remember box is ticked again, since unchecking it is what started
				// this deletion.
				rememberUser.setChecked(true);
				Toast.makeText(ActivityLogin.this, getString(R.string.user_not_deleted), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(
				ActivityLogin.this,
				getString(R.string.please_wait),
				getString(R.string.cleaning_cache),
				true);
			progress.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			User deleteUser = dbAdapter.fetchUser(params[0]);
			Boolean deleted;
			// The folder is removed only after the database delete reports success; the result of
			// deleteDir does not affect the returned value.
			if (dbAdapter.deleteUser(deleteUser)) {
				// The folder is named by the lowercased address that ActivitySignIn signs in with.
				File userCache = new File(new File(getFilesDir(), "Accounts"), deleteUser.getId().toLowerCase());
				StorageManager.deleteDir(userCache);
				deleted = true;
			} else {
				deleted = false;
			}
			return deleted;
		}
	}

	/**
	 * Unchecking remember user for a stored account asks whether to delete it. The dialog cannot
	 * be dismissed without a choice, and cancel re-checks the box, which fires this listener again
	 * with isChecked true and so does nothing.
	 */
	private class OnRememberUserChanged implements OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if ((!isChecked) && (currentUser != null)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
				builder.setTitle(ActivityLogin.this.getString(R.string.delete_user));
				// The %s placeholder in the message is replaced with the account id.
				builder.setMessage(ActivityLogin.this.getString(R.string.sure_to_delete).replace("%s", currentUser.getId()));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteUserTask().execute(currentUser.getId());
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityLogin.this.rememberUser.setChecked(true);
					}
				});
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
	}

	/**
	 * Checks the address and password, saves the account data as the checkboxes say, then starts
	 * ActivitySignIn for a result.
	 */
	private class OnSignInPressed implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Hides the keyboard for both fields before any toast or screen change.
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userLogin.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(userPassword.getWindowToken(), 0);
			String user = userLogin.getText().toString();
			String password = userPassword.getText().toString();
			// The address must pass EmailValidator; an empty password is rejected next.
			if (("".equals(user)) || (user == null) || (!EmailValidator.validate(user))) {
				Toast.makeText(ActivityLogin.this, getString(R.string.wrong_input_mail), Toast.LENGTH_SHORT).show();
			} else if ("".equals(password)) {
				Toast.makeText(ActivityLogin.this, getString(R.string.input_password), Toast.LENGTH_SHORT).show();
			} else {
				// A new account is created only when none matched and remember user is ticked. The
				// password is stored only if remember password is ticked, otherwise null. After a
				// successful create the account becomes currentUser and joins the suggestions,
				// while an existing account has its password and status updated in place.
				if ((currentUser == null) && (rememberUser.isChecked())) {
					if (dbAdapter.createUser(user,
						rememberPassword.isChecked() ? userPassword.getText().toString() : null,
						(Integer) signInStatusButton.getTag())) {
						currentUser = dbAdapter.fetchUser(user);
						userAdapter.add(user);
					}
				} else if (currentUser != null) {
					dbAdapter.updateUserLoginData(currentUser.getId(),
						rememberPassword.isChecked() ? userPassword.getText().toString() : null,
						(Integer) signInStatusButton.getTag());
				}
				// The typed password is always passed on to sign in, even when it is not stored.
				Intent intent = new Intent(ActivityLogin.this, ActivitySignIn.class);
				intent.putExtra("user", user);
				intent.putExtra("password", password);
				intent.putExtra("status", (Integer) signInStatusButton.getTag());
				startActivityForResult(intent, LOGIN_ACTIVITY);
			}
		}
	}

	private class OnUserChanged implements TextWatcher {
		public void afterTextChanged(Editable s) {
			String userEmail = s.toString();
			// Only a valid address is looked up; anything else leaves currentUser null.
			currentUser = (EmailValidator.validate(userEmail)) ? dbAdapter.fetchUser(userEmail) : null;
			// currentUser is set before the checkboxes change, so their listeners act on the new
			// value.
			if (currentUser != null) {
				userPassword.setText(currentUser.getPassword());
				rememberUser.setChecked(true);
				rememberPassword.setChecked(currentUser.getPassword() != null);
				signInStatusButton.setImageResource(Status.getStatusResourceImage(currentUser.getLoginStatus()));
				signInStatusButton.setTag(currentUser.getLoginStatus());
				// Ticked only when this id equals the stored auto sign-in account exactly, case
				// included.
				signInAutomatically.setChecked(currentUser.getId().equals(appPrefs.getSignInAutomaticallyUser()));
				// A threshold of 255 typed characters keeps the suggestion list from opening once
				// a saved account matches; 1 brings suggestions back after the first character.
				userLogin.setThreshold(255);
			} else {
				userPassword.setText("");
				rememberUser.setChecked(false);
				signInAutomatically.setChecked(false);
				rememberPassword.setChecked(false);
				signInStatusButton.setImageResource(Status.getStatusResourceImage(Status.ONLINE));
				signInStatusButton.setTag(Status.ONLINE);
				userLogin.setThreshold(1);
			}
		}

		/**
		 * Only afterTextChanged is used.
		 */
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
