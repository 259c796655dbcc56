/*
 * Stores saved login accounts in a single SQLite table keyed by email, with password, login status
 * and a display-picture hash. Callers must call open() before any query. Each data method checks
 * that the database is present and open, and otherwise returns false, an empty list or null
 * instead of throwing. Database exceptions are printed and reported the same way, so a false or
 * null result can mean either "no match" or "failed".
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DbAdapter {
	private static final String DATABASE_NAME = "talkdroid";

	/**
	 * Raising this number triggers onUpgrade, which drops the table, so every saved account is
	 * lost.
	 */
	private static final int DATABASE_VERSION = 6;

	private static final String TABLE_USER = "user";

	public static final String KEY_ID = "id";

	public static final String KEY_EMAIL = "email";

	public static final String KEY_PASSWORD = "password";

	public static final String KEY_LOGIN_STATUS = "login_status";

	public static final String KEY_SHA1D = "sha1d";

	private static final String CREATE_TABLE_USER = "create table "
			+ TABLE_USER + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_EMAIL + " text, "
			+ KEY_PASSWORD + " text, " + KEY_LOGIN_STATUS + " integer, "
			+ KEY_SHA1D + " text);";

	private DatabaseHelper mDbHelper;

	private SQLiteDatabase mDb;

	/**
	 * The context passed in; the helper is built from it only when open() is called.
	 */
	private Context mCtx = null;

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// A failure to create the table is swallowed, so later queries fail and are caught
				// in each method.
				db.execSQL(CREATE_TABLE_USER);
			} catch (SQLException e) {
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			onCreate(db);
		}

	}

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Creates a new helper on each call and returns this, so open() can be chained after the
	 * constructor.
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * The sha1d column is left unset here. insert returns -1 on failure, and id keeps -1 when the
	 * database is closed, so both cases return false.
	 */
	public boolean createUser(String email, String password, int loginStatus) {
		long id = -1;
		if ((mDb != null) && (mDb.isOpen())) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_EMAIL, email);
			initialValues.put(KEY_PASSWORD, password);
			initialValues.put(KEY_LOGIN_STATUS, loginStatus);

			try {
				id = mDb.insert(TABLE_USER, null, initialValues);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id != -1;
	}

	/**
	 * User.getId() returns the email, so this deletes by the email column, the same as the String
	 * overload.
	 */
	public boolean deleteUser(User user) {
		return deleteUser(user.getId());
	}

	public boolean deleteUser(String username) {
		int affectedRows = 0;
		if ((mDb != null) && (mDb.isOpen())) {
			try {
				affectedRows = mDb.delete(TABLE_USER, KEY_EMAIL + "=?",
						new String[] { username });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return affectedRows > 0;
	}

	/**
	 * The positional reads 0 to 4 depend on the column order in the projection. A closed database
	 * or a failed query yields an empty list.
	 */
	public ArrayList<User> fetchAllUsers() {
		ArrayList<User> userList = new ArrayList<User>();
		if ((mDb != null) && (mDb.isOpen())) {
			Cursor mCursor = null;
			try {
				mCursor = mDb.query(TABLE_USER, new String[] { KEY_ID,
						KEY_EMAIL, KEY_PASSWORD, KEY_LOGIN_STATUS, KEY_SHA1D },
						null, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					do {
						userList.add(new User(mCursor.getInt(0), mCursor
								.getString(1), mCursor.getString(2), mCursor
								.getInt(3), mCursor.getString(4)));
					} while (mCursor.moveToNext());
				}
				mCursor.close();
			}
		}
		return userList;
	}

	/**
	 * Uses a distinct query and returns only the first matching row. It returns null when there is
	 * no match, when the query fails, or when the database is not open.
	 */
	public User fetchUser(String username) throws SQLException {
		User cuser = null;
		if ((mDb != null) && (mDb.isOpen())) {
			Cursor mCursor = null;
			try{
			 mCursor = mDb.query(true, TABLE_USER, new String[] { KEY_ID,
					KEY_EMAIL, KEY_PASSWORD, KEY_LOGIN_STATUS, KEY_SHA1D },
					KEY_EMAIL + "=?", new String[] { username }, null, null, null,
					null);
			}catch(Exception e){
				e.printStackTrace();
			}
	
			if (mCursor != null){
				if (mCursor.moveToFirst()) {
					cuser = new User(mCursor.getInt(0), mCursor.getString(1),
							mCursor.getString(2), mCursor.getInt(3),
							mCursor.getString(4));
				}
				mCursor.close();
			}
		}
		return cuser;
	}

	/**
	 * Updates every row with this email and reports true if at least one row changed. An unknown
	 * email returns false and creates no row.
	 */
	public boolean updateUserLoginData(String email, String password,
			int loginStatus) {
		int affectedRows = 0;
		if ((mDb != null) && (mDb.isOpen())) {
			ContentValues args = new ContentValues();
			args.put(KEY_PASSWORD, password);
			args.put(KEY_LOGIN_STATUS, loginStatus);
			try {
				affectedRows = mDb.update(TABLE_USER, args, KEY_EMAIL + "=?",
						new String[] { email });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return affectedRows > 0;
	}

	/**
	 * Stores the display-picture hash for an existing account. Like the login update, it never
	 * inserts.
	 */
	public boolean updateUserDisplayPicture(String email, String sha1d) {
		int affectedRows = 0;
		if ((mDb != null) && (mDb.isOpen())) {
			ContentValues args = new ContentValues();
			args.put(KEY_SHA1D, sha1d);
			try {
				affectedRows = mDb.update(TABLE_USER, args, KEY_EMAIL + "=?",
						new String[] { email });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return affectedRows > 0;
	}
}
