/*
 * Keeps a messenger account's address book in a local SQLite file: contacts, groups and the links
 * between them, role-bearing members, the owner's profile fields, picture URLs keyed by hash, and
 * a version date plus cache key for each of the members, contacts and owner sections. open() must
 * run before any other call. It builds the helper, gets a writable database, turns on foreign keys
 * so deleting a contact or group also removes its links, and seeds the version and owner rows when
 * the schema was just created. Most public methods go through a few private helpers. Each helper
 * checks that the connection is open, runs one parameterized statement, swallows exceptions, and
 * reports failure as false, -1 or null. Contacts read back take their role bitmask from the
 * members table, looked up by messenger id and type.
 */
package messenger.core.addressbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messenger.core.DisplayPicture;
import messenger.core.DisplayPicture.PictureType;
import messenger.core.addressbook.contacts.FacebookContact;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.groups.MsnGroup;
import messenger.core.addressbook.members.Member;
import messenger.core.addressbook.members.Member.MemberType;
import messenger.core.addressbook.members.MembersRole;
import messenger.core.addressbook.members.MembershipRequest;

public class AddressBookDbAdapter {

	/**
	 * Public file name, joined with the folder given to the constructor to form the absolute path
	 * handed to the helper.
	 */
	public static final String DATABASE_NAME = "contacts.db";

	/**
	 * Columns of the versions table; each row is keyed by one of the VERSION_* names and holds
	 * that section's server date and cache key.
	 */
	private static final String VERSIONS_KEY_ID = "_id";
	private static final String VERSIONS_KEY_CACHE_KEY = "cache_key";
	private static final String VERSIONS_KEY_VERSION_DATE = "version_date";

	/**
	 * Columns of the members table; a member is found by the pair of member_id and the member_type
	 * code, never by member_id alone.
	 */
	private static final String MEMBER_ID = "member_id";
	private static final String MEMBER_TYPE = "member_type";
	private static final String MEMBER_CID = "member_cid";
	private static final String MEMBER_DATA = "additional_data";
	/**
	 * Holds a bitmask of MembersRole list ids, combined with OR and cleared with AND NOT in
	 * changeMemberRole.
	 */
	private static final String MEMBER_ROLE = "member_role";

	/**
	 * Keys of the three rows that initializeVersions inserts into the versions table.
	 */
	private static final String VERSION_CONTACTS = "contacts";
	private static final String VERSION_OWNER = "owner";
	private static final String VERSION_MEMBERS = "members";

	/**
	 * The members table shares its name with the members version key, so both strings are
	 * "members".
	 */
	private static final String TABLE_MEMBERS = VERSION_MEMBERS;

	private static final String TABLE_NAME_CONTACTS = "contacts";
	private static final String TABLE_NAME_CONTACTS_GROUPS = "contacts_groups";
	private static final String TABLE_NAME_VERSIONS = "versions";
	private static final String TABLE_NAME_OWNER = "owner";
	private static final String TABLE_NAME_GROUPS = "groups";
	private static final String TABLE_NAME_IMAGES = "images";

	/**
	 * _id is a text primary key, so inserting a second row for the same section fails and
	 * createEmptyRow returns false instead of duplicating it.
	 */
	private static final String CREATE_TABLE_VERSIONS = "create table "
			+ TABLE_NAME_VERSIONS
			+ " (_id TEXT PRIMARY KEY NOT NULL, cache_key text, version_date text);";

	/**
	 * The schema does not make (member_id, member_type) unique; setMemberRole checks existsMember
	 * before inserting so that one row per pair is kept.
	 */
	private static final String CREATE_TABLE_MEMBERS = "CREATE TABLE "
			+ TABLE_MEMBERS
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, member_id TEXT, member_type INTEGER, member_cid INTEGER, member_role INTEGER, additional_data TEXT);";

	/**
	 * contact_id is unique and is the key for every contact update and removal; a second
	 * addContact with the same address book id fails and returns -1.
	 */
	private static final String CREATE_TABLE_CONTACTS = "CREATE TABLE "
			+ TABLE_NAME_CONTACTS
			+ " (id_ INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT NOT NULL UNIQUE, contact_cid TEXT, messenger_id TEXT, contact_type INTEGER, email TEXT, contact_name TEXT, contact_friendly_name TEXT,"
			+ " contact_personal_message TEXT, contact_picture_hash TEXT, contact_profile_date TEXT, contact_profile_url TEXT, contact_messenger_enabled INTEGER);";

	/**
	 * One row per owner, keyed by the ownerId given at construction; the owner_prop columns are
	 * neither read nor written by this class.
	 */
	private static final String CREATE_TABLE_OWNER = "CREATE TABLE "
			+ TABLE_NAME_OWNER
			+ " (owner_id TEXT PRIMART KEY NOT NULL UNIQUE, name TEXT, personal_message TEXT, cid TEXT, roaming_date TEXT, roaming_name TEXT, roaming_sha1d TEXT,"
			+ " roaming_profile_resource_id TEXT, roaming_photo_resource_id TEXT, roaming_pre_auth_url TEXT, owner_prop_4 TEXT, owner_prop_5 TEXT, "
			+ " owner_prop_7 NUMERIC, owner_prop_8 BLOB);";

	/**
	 * group_id is unique and is the key for group updates, removals and links; group_prop_0 and
	 * group_prop_2 are not touched here.
	 */
	private static final String CREATE_TABLE_GROUPS = "CREATE TABLE "
			+ TABLE_NAME_GROUPS
			+ " (id_ INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT NOT NULL UNIQUE, group_name TEXT, group_prop_0 TEXT, group_type NUMERIC, group_prop_2 NUMERIC);";

	private static final String CREATE_TABLE_CONTACTS_GROUPS = "CREATE TABLE "
			+ TABLE_NAME_CONTACTS_GROUPS
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, group_id TEXT,"
			+ " FOREIGN KEY(contact_id) REFERENCES " + TABLE_NAME_CONTACTS
			+ "(contact_id) ON DELETE CASCADE,"
			+ " FOREIGN KEY(group_id) REFERENCES " + TABLE_NAME_GROUPS
			+ "(group_id) ON DELETE CASCADE);";

	/**
	 * Maps a picture hash to its URL; picture_hash is not unique, so saving the same hash twice
	 * leaves two rows and lookups return the first row found.
	 */
	private static final String CREATE_TABLE_IMAGES = "CREATE TABLE "
			+ TABLE_NAME_IMAGES
			+ " (id_ INTEGER PRIMARY KEY AUTOINCREMENT, picture_hash TEXT, picture_url TEXT);";

	private final Context mCtx;

	private static final String TAG = "AddressbookDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * When an existing file has a lower stored version, onUpgrade drops every table and rebuilds
	 * the schema, discarding all cached data.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Absolute path passed to the helper in place of a plain database name.
	 */
	private String databaseFile;
	private String ownerId;

	/**
	 * Set by onCreate while getWritableDatabase runs, and read straight after in open(); it is
	 * never reset, so a later open() on the same adapter tries to seed again, and those inserts
	 * fail on the existing keys.
	 */
	private boolean mustInitialize = false;

	/**
	 * Constructor for the AddressBookDbAdapter, settings will be binded to the
	 * specified context; the database is opened or created by open()
	 * 
	 * @param ctx
	 *            Current Android application context
	 * @param files
	 *            Folder where AddressBook database is stored
	 */
	public AddressBookDbAdapter(Context ctx, File files, String ownerId) {
		this.mCtx = ctx;
		// Builds the full path to contacts.db inside the given folder.
		databaseFile = new File(files, DATABASE_NAME).getAbsolutePath();
		this.ownerId = ownerId;
	}

	/**
	 * Open the AddressBook database. If it cannot be opened, try to create a
	 * new instance of the database. If it cannot be created, throw an exception
	 * to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public AddressBookDbAdapter open() throws SQLException {
		// A new helper is built on every open(), so open() can follow a close().
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates the file and calls onCreate if it is missing, or calls onUpgrade if its version
		// is older; both run before this returns, which is why mustInitialize can be checked next.
		mDb = mDbHelper.getWritableDatabase();
		// SQLite turns foreign key enforcement on per connection; without this, the ON DELETE
		// CASCADE of contacts_groups does nothing and links to missing rows are accepted.
		mDb.execSQL("PRAGMA foreign_keys=ON;");
		// Seeding must follow schema creation, because every setter that uses updateColumnString
		// only updates an existing row; with no row it matches nothing and returns false.
		if (mustInitialize) {
			initializeVersions();
			initializeOwner();
		}
		return this;
	}

	/**
	 * Closes the database
	 */
	public void close() {
		// Closing the helper closes mDb. The field is kept, and isOpen() is then false, so every
		// helper returns its failure value until open() runs again.
		if (mDb != null && mDb.isOpen()) {
			mDbHelper.close();
		}
	}

	/**
	 * Updates a table field
	 * 
	 * @param table
	 *            String, the name of the table
	 * @param column
	 *            String, the column in the table to update
	 * @param columnValue
	 *            String, the new value for the column
	 * @param key
	 *            String, the key to identify the row to update
	 * @param keyValue
	 *            String, the value of the key (id) to identify the row to
	 *            update
	 * @return true if the table field was updated, otherwise false
	 */
	private boolean updateColumnString(String table, String column,
			String columnValue, String key, String keyValue) {
		// Returns true only if at least one row matched. Callers always pass a primary or unique
		// key, so at most one row changes. A closed database or a thrown exception gives false.
		if (mDb == null || !mDb.isOpen())
			return false;

		ContentValues updateValues = new ContentValues();
		updateValues.put(column, columnValue);

		try {
			// Only the key value is bound as an argument; the column name is joined into the SQL,
			// and callers pass constant names.
			if (mDb.update(table, updateValues, key + " = ?",
					new String[] { keyValue }) > 0) {
				return true;
			}
		} catch (Exception ex) {

		}

		return false;
	}

	/**
	 * Gets the value of a field
	 * 
	 * @param table
	 *            String, the name of the table
	 * @param column
	 *            String, the column in the table to getString
	 * @param key
	 *            String, the key to identify the row to getString
	 * @param keyValue
	 *            String, the value of the key (id) to identify the row to get
	 *            the column value from
	 * @return the value of the column in the specified row
	 */
	private String fetchColumnString(String table, String column, String key,
			String keyValue) {
		// Returns null on a closed database, a failed query or a missing row, and also when the
		// column itself holds NULL, so callers cannot tell these cases apart.
		String str = null;

		if (mDb == null || !mDb.isOpen())
			return str;

		Cursor mCursor = null;
		try {
			mCursor = mDb.query(true, table, new String[] { column }, key
					+ " = ?", new String[] { keyValue }, null, null, null, null);
		} catch (Exception ex) {

		}

		if (mCursor != null) {
			// The query is DISTINCT on the single column, and only the first row is read; further
			// matches are ignored.
			if (mCursor.moveToFirst())
				str = mCursor.getString(mCursor.getColumnIndex(column));
			mCursor.close();
		}

		return str;
	}

	/**
	 * Inserts a row holding only the key column, leaving the other columns NULL. insert returns -1
	 * on a constraint failure such as a duplicate or null key, and that gives false.
	 */
	private boolean createEmptyRow(String tableName, String key, String keyValue) {
		boolean set = false;
		if (mDb == null || !mDb.isOpen())
			return set;

		ContentValues initialValues = new ContentValues();
		initialValues.put(key, keyValue);

		try {
			if (mDb.insert(tableName, null, initialValues) != -1) {
				set = true;
			}
		} catch (Exception ex) {

		}

		return set;
	}

	/**
	 * Returns the new row id, or -1 when the database is closed, the insert violates a constraint,
	 * or an exception is thrown.
	 */
	private long insertRow(String tableName, ContentValues values) {
		if (mDb == null || !mDb.isOpen())
			return -1;

		try {
			return mDb.insert(tableName, null, values);
		} catch (Exception ex) {

		}

		return -1;
	}

	/**
	 * True when at least one row with the key value changed; columns missing from values keep
	 * their stored contents.
	 */
	private boolean updateRow(String table, String key, String keyValue,
			ContentValues values) {
		if (mDb == null || !mDb.isOpen())
			return false;

		try {
			if (mDb.update(table, values, key + "=?",
					new String[] { keyValue }) > 0) {
				return true;
			}
		} catch (Exception ex) {

		}

		return false;
	}

	/**
	 * With foreign keys on, deleting from contacts or groups also deletes their contacts_groups
	 * rows through the cascade.
	 */
	private boolean removeRow(String table, String key, String keyValue) {
		if (mDb == null || !mDb.isOpen())
			return false;

		try {
			if (mDb.delete(table, key + "=?", new String[] { keyValue }) > 0) {
				return true;
			}
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Creates the rows of the versions table; called by open() when the
	 * database has just been created
	 * 
	 * @return always true
	 */
	public boolean initializeVersions() {
		// Because set starts as true, OR-ing the insert results cannot make it false; the method
		// returns true even when the three rows already exist and every insert fails.
		boolean set = true;

		set |= createEmptyRow(TABLE_NAME_VERSIONS, VERSIONS_KEY_ID,
				VERSION_MEMBERS);
		set |= createEmptyRow(TABLE_NAME_VERSIONS, VERSIONS_KEY_ID,
				VERSION_CONTACTS);
		set |= createEmptyRow(TABLE_NAME_VERSIONS, VERSIONS_KEY_ID,
				VERSION_OWNER);

		return set;
	}

	/**
	 * Creates the single owner row for ownerId that all owner getters and setters depend on; a
	 * null ownerId breaks the NOT NULL rule and the insert fails.
	 */
	public boolean initializeOwner() {
		return createEmptyRow(TABLE_NAME_OWNER, "owner_id", ownerId);
	}

	/**
	 * Set the version time for the Members database table
	 * 
	 * @param versionDate
	 *            Last update date of the table on server
	 * @return Whether the field was updated correctly or not
	 */
	public boolean saveMembersVersion(String versionDate) {
		// A null date means a full reset: every member row is deleted before the stored date is
		// cleared to NULL, so the next sync starts from an empty table.
		if (versionDate == null) {
			mDb.execSQL("DELETE FROM " + TABLE_MEMBERS);
		}
		return updateColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_VERSION_DATE,
				versionDate, VERSIONS_KEY_ID, VERSION_MEMBERS);
	}

	/**
	 * Gets the version time for the Members table
	 * 
	 * @return the version time of the table
	 */
	public String getMembersVersion() {
		return fetchColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_VERSION_DATE,
				VERSIONS_KEY_ID, VERSION_MEMBERS);
	}

	/**
	 * Gets the number of rows in the Members table
	 * 
	 * @return the number of members, or 0 if the database is not open
	 */
	public long getMembersCount() {
		if (mDb == null || !mDb.isOpen()) {
			return 0;
		}
		// Counts rows with a COUNT(*) query over the whole members table.
		return DatabaseUtils.queryNumEntries(mDb, TABLE_MEMBERS);
	}

	/**
	 * The cache key sits in the same versions row as the members date, in its own column.
	 */
	public boolean saveMembersCacheKey(String cacheKey) {
		return updateColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_CACHE_KEY,
				cacheKey, VERSIONS_KEY_ID, VERSION_MEMBERS);
	}

	public String getMembersCacheKey() {
		return fetchColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_CACHE_KEY,
				VERSIONS_KEY_ID, VERSION_MEMBERS);
	}

	/**
	 * Set the version time for the Contacts database table
	 * 
	 * @param versionDate
	 *            Last update date of the table on server
	 * @return Whether the field was updated correctly or not
	 */
	public boolean saveContactsVersion(String versionDate) {
		// A null date resets the contacts section: links are deleted first, then contacts and
		// groups, so no link row is left pointing at a removed contact or group.
		if (versionDate == null) {
			mDb.execSQL("DELETE FROM " + TABLE_NAME_CONTACTS_GROUPS);
			mDb.execSQL("DELETE FROM " + TABLE_NAME_CONTACTS);
			mDb.execSQL("DELETE FROM " + TABLE_NAME_GROUPS);
		}
		return updateColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_VERSION_DATE,
				versionDate, VERSIONS_KEY_ID, VERSION_CONTACTS);
	}

	/**
	 * Gets the version time for the Contacts table
	 * 
	 * @return the version time of the table
	 */
	public String getContactsVersion() {
		return fetchColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_VERSION_DATE,
				VERSIONS_KEY_ID, VERSION_CONTACTS);
	}

	public boolean saveContactsCacheKey(String cacheKey) {
		return updateColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_CACHE_KEY,
				cacheKey, VERSIONS_KEY_ID, VERSION_CONTACTS);
	}

	public String getContactsCacheKey() {
		return fetchColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_CACHE_KEY,
				VERSIONS_KEY_ID, VERSION_CONTACTS);
	}

	/**
	 * Unlike the members and contacts savers, a null date here only clears the stored value and
	 * deletes no owner data.
	 */
	public boolean saveOwnerVersion(String versionDate) {
		return updateColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_VERSION_DATE,
				versionDate, VERSIONS_KEY_ID, VERSION_OWNER);
	}

	public String getOwnerVersion() {
		return fetchColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_VERSION_DATE,
				VERSIONS_KEY_ID, VERSION_OWNER);
	}

	public boolean saveOwnerCacheKey(String cacheKey) {
		return updateColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_CACHE_KEY,
				cacheKey, VERSIONS_KEY_ID, VERSION_OWNER);
	}

	public String getOwnerCacheKey() {
		return fetchColumnString(TABLE_NAME_VERSIONS, VERSIONS_KEY_CACHE_KEY,
				VERSIONS_KEY_ID, VERSION_OWNER);
	}

	/**
	 * Matches on both id and type code, so the same id stored under another type counts as absent;
	 * a closed database or query error also gives false.
	 */
	public boolean existsMember(String id, MemberType type) {
		if (mDb == null || !mDb.isOpen())
			return false;

		boolean exists = false;
		try {
			Cursor members = mDb.query(TABLE_MEMBERS,
					new String[] { MEMBER_ID }, MEMBER_ID + " = ? AND "
							+ MEMBER_TYPE + " = ?", new String[] { id,
							String.valueOf(type.getCode()) }, null, null, null);
			if (members != null) {
				if (members.moveToFirst())
					exists = true;
				members.close();
			}
		} catch (Exception ex) {
		}

		return exists;
	}

	/**
	 * Three cases. If the member exists, the role bit is set or cleared. If it is new and a role
	 * is being added, a row is inserted with that role as its only bit. If it is new and a role is
	 * being deleted, nothing is written and false is returned.
	 */
	public boolean setMemberRole(String memberId, MemberType type,
			long memberCID, MembersRole additionalRole, boolean delete) {
		boolean exists = existsMember(memberId, type);
		if (exists) {
			return changeMemberRole(memberId, type, additionalRole, delete);
		} else if (!delete) {
			return addMember(memberId, type, memberCID, additionalRole);
		} else {
			return false;
		}
	}

	/**
	 * additional_data stays NULL until setAdditionalData fills it; the returned flag only reports
	 * whether the insert produced a row id.
	 */
	private boolean addMember(String memberId, MemberType type, long memberCID,
			MembersRole role) {

		ContentValues values = new ContentValues();
		values.put(MEMBER_ID, memberId);
		values.put(MEMBER_TYPE, type.getCode());
		values.put(MEMBER_CID, memberCID);
		values.put(MEMBER_ROLE, role.getListId());

		return insertRow(TABLE_MEMBERS, values) != -1;
	}

	/**
	 * Returns the stored bitmask of the first matching row, or 0 when the database is closed, no
	 * row matches, or the query fails.
	 */
	public int getMemberRole(String memberId, MemberType type) {
		if (mDb == null || !mDb.isOpen())
			return 0;

		int role = 0;
		try {
			Cursor members = mDb.query(TABLE_MEMBERS,
					new String[] { MEMBER_ROLE }, MEMBER_ID + " = ? AND "
							+ MEMBER_TYPE + " = ?", new String[] { memberId,
							String.valueOf(type.getCode()) }, null, null, null);
			if (members != null) {
				if (members.moveToFirst()) {
					role = members.getInt(0);
				}
				members.close();
			}
		} catch (Exception e) {
		}

		return role;
	}

	/**
	 * Succeeds only if exactly one row changed; if several rows shared the pair, all of them are
	 * updated but false is returned.
	 */
	public boolean setAdditionalData(String memberId, MemberType type,
			String data) {
		if (mDb == null || !mDb.isOpen())
			return false;

		boolean succeded = false;
		try {
			ContentValues values = new ContentValues();
			values.put(MEMBER_DATA, data);
			succeded = (mDb.update(TABLE_MEMBERS, values, MEMBER_ID + " = ? AND "
					+ MEMBER_TYPE + " = ?", new String[] { memberId,
					String.valueOf(type.getCode()) }) == 1);
		} catch (Exception e) {
		}

		return succeded;
	}

	/**
	 * Reads the current mask, changes one role's bits, and writes it back. For example, mask 3
	 * (binary 011) with a role id of 2 gives 1 when deleting; with a role id of 4 it gives 7 when
	 * adding. A mask that drops to 0 leaves the row in place.
	 */
	public boolean changeMemberRole(String memberId, MemberType type,
			MembersRole additionalRole, boolean delete) {
		if (mDb == null || !mDb.isOpen())
			return false;

		boolean succeded = false;
		try {
			Cursor members = mDb.query(TABLE_MEMBERS,
					new String[] { MEMBER_ROLE }, MEMBER_ID + " = ? AND "
							+ MEMBER_TYPE + " = ?", new String[] { memberId,
							String.valueOf(type.getCode()) }, null, null, null);
			if (members != null) {
				if (members.moveToFirst()) {
					int role = members.getInt(0);
					if (delete) {
						// AND with the complement clears only that role's bits and keeps all the
						// others.
						role &= ~additionalRole.getListId();
					} else {
						role |= additionalRole.getListId();
					}
					ContentValues values = new ContentValues();
					values.put(MEMBER_ROLE, role);

					// The write succeeds only when exactly one row matches the pair; no matching
					// row, or duplicate rows, give false.
					succeded = (mDb.update(TABLE_MEMBERS, values, MEMBER_ID + " = ? AND "
									+ MEMBER_TYPE + " = ?", new String[] { memberId,
									String.valueOf(type.getCode()) }) == 1);
				}
				members.close();
			}
		} catch (Exception e) {
		}

		return succeded;
	}

	/**
	 * Selects rows whose whole mask equals the PL list id. A member holding PL combined with any
	 * other bit fails the equality and is not returned.
	 */
	public List<MembershipRequest> getPendingMembers() {
		List<MembershipRequest> pendingRequests = new ArrayList<MembershipRequest>();

		if (mDb == null || !mDb.isOpen())
			return pendingRequests;

		try {
			Cursor members = mDb.query(TABLE_MEMBERS,
					new String[] { MEMBER_ID, MEMBER_TYPE, MEMBER_CID,
							MEMBER_DATA }, MEMBER_ROLE + " = ?",
					new String[] { String.valueOf(MembersRole.PL.getListId()) },
					null, null, null);
			if (members != null) {
				if (members.moveToFirst()) {
					do {
						String memberId = members.getString(0);
						int memberType = members.getInt(1);
						// member_cid is stored as an integer and read back as a string; SQLite
						// converts the value when it is read.
						String memberCID = members.getString(2);
						String data = members.getString(3);

						MembershipRequest newRequest = new MembershipRequest(
								memberId, memberCID,
								Member.getMemberTypeFromInt(memberType), data,
								"");

						pendingRequests.add(newRequest);
					} while (members.moveToNext());
				}
				members.close();
			}
		} catch (Exception e) {
		}

		return pendingRequests;
	}

	/**
	 * Loads only rows flagged messenger-enabled and puts them into the caller's map by address
	 * book id. The map is not cleared first, and entries with the same key are replaced. Each row
	 * also costs one members query for its role.
	 */
	public void fetchMessengerContacts(Map<String, MsnContact> contacts) {
		if (mDb == null || !mDb.isOpen())
			return;

		Cursor mCursor = null;
		try {
			mCursor = mDb.query(true, TABLE_NAME_CONTACTS, null,
					"contact_messenger_enabled = ?",
					new String[] { String.valueOf(1) }, null, null, null, null);
		} catch (Exception ex) {

		}
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					MsnContact contact = convertDataToContact(mCursor);
					if (contact != null) {
						contacts.put(contact.getAddressBookId(), contact);
					}
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
	}

	/**
	 * Looks up one contact by its unique address book id whatever its messenger flag; returns null
	 * when the database is closed or no row matches.
	 */
	public MsnContact fetchContactByAddressBookId(String id) {
		MsnContact contact = null;

		if (mDb == null || !mDb.isOpen())
			return contact;

		Cursor mCursor = null;
		try {
			mCursor = mDb.query(true, TABLE_NAME_CONTACTS, null, "contact_id = ?",
					new String[] { id }, null, null, null, null);
		} catch (Exception ex) {

		}

		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				contact = convertDataToContact(mCursor);
			}

			mCursor.close();
		}

		return contact;
	}

	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row. The role
	 * is looked up by messenger_id and type, not by contact_id.
	 */
	private MsnContact convertDataToContact(Cursor cursor) {
		if (cursor == null)
			return null;

		MsnContact contact;

		String contactId = cursor.getString(cursor
				.getColumnIndex("contact_id"));
		String messengerId = cursor.getString(cursor
				.getColumnIndex("messenger_id"));
		int contactType = cursor.getInt(cursor
				.getColumnIndex("contact_type"));
		String email = cursor.getString(cursor.getColumnIndex("email"));
		String contactName = cursor.getString(cursor
				.getColumnIndex("contact_name"));
		String contactFriendlyName = cursor.getString(cursor
				.getColumnIndex("contact_friendly_name"));
		String contactPersonalMsg = cursor.getString(cursor
				.getColumnIndex("contact_personal_message"));
		String contactHash = cursor.getString(cursor
				.getColumnIndex("contact_picture_hash"));

		MemberType type = Member.getMemberTypeFromInt(contactType);
		contact = MsnContact.createContact(contactId, messengerId, type);
		contact.setDisplayName(contactName);
		contact.setFriendlyName(contactFriendlyName);
		contact.setPersonalMessage(contactPersonalMsg);
		// Only the stored hash is attached; the picture's URL is resolved separately through the
		// images table.
		if (contactHash != null) {
			contact.setDisplayPicture(new DisplayPicture(contactHash,
					PictureType.URLIMAGE));
		}
		int role = getMemberRole(messengerId, type);
		contact.setListNumber(role);
		// Email is applied only to Facebook members; the cast relies on createContact returning a
		// FacebookContact for that type.
		if (type == MemberType.FaceBookMember) {
			if (email != null)
				((FacebookContact) contact).setEmail(email);
		}

		return contact;
	}

	/**
	 * The contact type code is stored as a string and converted by the column's INTEGER affinity.
	 * Email, profile URL and profile date are not set here; separate savers write them. Returns
	 * the row id, or -1 for example when the contact id already exists.
	 */
	public long addContact(MsnContact contact, String cid,
			boolean messengerEnabled) {
		if (contact == null)
			return -1;

		ContentValues values = new ContentValues();

		values.put("contact_id", contact.getAddressBookId());
		values.put("contact_cid", cid);
		values.put("contact_type", String.valueOf(contact.getMemberType()
				.getCode()));
		values.put("messenger_id", contact.getId());
		// The name is written only when it differs from the messenger id; otherwise contact_name
		// stays NULL.
		if (!contact.getId().equals(contact.getName())) {
			values.put("contact_name", contact.getName());
		}
		values.put("contact_friendly_name", contact.getFriendlyName());
		values.put("contact_personal_message", contact.getPersonalMessage());
		values.put("contact_messenger_enabled", messengerEnabled ? 1 : 0);

		if (contact.getDisplayPicture() != null)
			values.put("contact_picture_hash", contact.getDisplayPicture()
					.getImageHash());

		return insertRow(TABLE_NAME_CONTACTS, values);
	}

	/**
	 * Like the one-argument overload, but it also rewrites the messenger-enabled flag. Columns
	 * that are left out keep their stored values, so a name that now equals the id, or a missing
	 * picture, does not clear the old value.
	 */
	public boolean updateContact(MsnContact contact, boolean messengerEnabled) {
		boolean updated = false;
		if (contact != null) {
			ContentValues values = new ContentValues();

			if (!contact.getId().equals(contact.getName())) {
				values.put("contact_name", contact.getName());
			}
			values.put("contact_friendly_name", contact.getFriendlyName());
			values.put("contact_personal_message", contact.getPersonalMessage());

			if (contact.getDisplayPicture() != null)
				values.put("contact_picture_hash", contact.getDisplayPicture()
						.getImageHash());
			values.put("contact_messenger_enabled", messengerEnabled ? 1 : 0);
			updated = updateRow(TABLE_NAME_CONTACTS, "contact_id",
					contact.getAddressBookId(), values);
		}

		return updated;
	}

	/**
	 * Leaves contact_messenger_enabled unchanged; the other rules match the two-argument overload.
	 */
	public boolean updateContact(MsnContact contact) {
		if (contact == null)
			return false;

		ContentValues values = new ContentValues();

		if (!contact.getId().equals(contact.getName())) {
			values.put("contact_name", contact.getName());
		}
		values.put("contact_friendly_name", contact.getFriendlyName());
		values.put("contact_personal_message", contact.getPersonalMessage());

		if (contact.getDisplayPicture() != null)
			values.put("contact_picture_hash", contact.getDisplayPicture()
					.getImageHash());

		return updateRow(TABLE_NAME_CONTACTS, "contact_id",
				contact.getAddressBookId(), values);
	}

	/**
	 * A null or empty email is ignored and gives false, so an existing email cannot be cleared
	 * through this method.
	 */
	public boolean saveContactEmail(MsnContact contact, String email) {
		boolean updated = false;
		if (contact != null && email != null && !"".equals(email)) {
			ContentValues values = new ContentValues();
			values.put("email", email);
			updated = updateRow(TABLE_NAME_CONTACTS, "contact_id",
					contact.getAddressBookId(), values);
		}

		return updated;
	}

	public String getContactEmail(MsnContact contact) {
		return contact == null ? null : fetchColumnString(TABLE_NAME_CONTACTS,
				"email", "contact_id", contact.getAddressBookId());
	}

	/**
	 * Reverse lookup from cid to address book id; contact_cid is not unique, so the first distinct
	 * match is returned.
	 */
	public String getAddressBookId(String cid) {
		return cid == null ? null : fetchColumnString(
				TABLE_NAME_CONTACTS, "contact_id", "contact_cid",
				cid);
	}

	/**
	 * Always inserts and never replaces, so repeated saves for one hash add rows;
	 * removeContactImageUrl deletes every row with that hash.
	 */
	public boolean saveContactImageURL(String hash, String imageURL) {
		ContentValues values = new ContentValues();
		values.put("picture_hash", hash);
		values.put("picture_url", imageURL);
		return insertRow(TABLE_NAME_IMAGES, values) != -1;
	}

	public String getContactImageUrl(String hash) {
		return hash == null ? null : fetchColumnString(TABLE_NAME_IMAGES,
				"picture_url", "picture_hash", hash);
	}

	public boolean removeContactImageUrl(String hash) {
		return hash == null ? false : removeRow(TABLE_NAME_IMAGES,
				"picture_hash", hash);
	}

	public boolean saveContactProfileURL(MsnContact contact, String profileURL) {
		boolean updated = false;
		if (contact != null && profileURL != null && !"".equals(profileURL)) {
			ContentValues values = new ContentValues();
			values.put("contact_profile_url", profileURL);
			updated = updateRow(TABLE_NAME_CONTACTS, "contact_id",
					contact.getAddressBookId(), values);
		}

		return updated;
	}

	public boolean saveContactLiveProfileLastChange(MsnContact contact,
			String lastChange) {
		boolean updated = false;
		if (contact != null && lastChange != null && !"".equals(lastChange)) {
			ContentValues values = new ContentValues();
			values.put("contact_profile_date", lastChange);
			updated = updateRow(TABLE_NAME_CONTACTS, "contact_id",
					contact.getAddressBookId(), values);
		}

		return updated;
	}

	public String getContactLiveProfileLastChange(MsnContact contact) {
		return contact == null ? null : fetchColumnString(TABLE_NAME_CONTACTS,
				"contact_profile_date", "contact_id",
				contact.getAddressBookId());
	}

	/**
	 * Two lookups: first the contact's stored hash, then that hash's URL. A contact with no hash
	 * yields null through the null check in getContactImageUrl.
	 */
	public String getContactImageURL(MsnContact contact) {
		return contact == null ? null : getContactImageUrl(fetchColumnString(TABLE_NAME_CONTACTS,
				"contact_picture_hash", "contact_id",
				contact.getAddressBookId()));
	}

	public String getProfileURL(MsnContact contact) {
		return contact == null ? null : fetchColumnString(TABLE_NAME_CONTACTS,
				"contact_profile_url", "contact_id",
				contact.getAddressBookId());
	}

	/**
	 * The foreign key cascade also removes the contact's group links.
	 */
	public boolean removeContact(String id) {
		return id == null ? false : removeRow(TABLE_NAME_CONTACTS, "contact_id",
				id);
	}

	/**
	 * Returns false for a null group, a duplicate group_id, or a closed database.
	 */
	public boolean addGroup(MsnGroup group) {
		if (group == null)
			return false;

		ContentValues values = new ContentValues();
		values.put("group_id", group.getGroupId());
		values.put("group_name", group.getGroupName());
		values.put("group_type", group.getGroupType().getType());

		return insertRow(TABLE_NAME_GROUPS, values) != -1;
	}

	public boolean updateGroup(MsnGroup group) {
		boolean updated = false;
		if (group != null) {
			ContentValues values = new ContentValues();

			values.put("group_name", group.getGroupName());
			values.put("group_type", group.getGroupType().getType());

			updated = updateRow(TABLE_NAME_GROUPS, "group_id",
					group.getGroupId(), values);
		}

		return updated;
	}

	public boolean removeGroup(MsnGroup group) {
		return group == null ? false : removeRow(TABLE_NAME_GROUPS, "group_id",
				group.getGroupId());
	}

	/**
	 * Same removal as the MsnGroup overload, keyed directly by id; the cascade removes the group's
	 * contact links.
	 */
	public boolean removeGroup(String groupId) {
		return groupId == null ? false : removeRow(TABLE_NAME_GROUPS,
				"group_id", groupId);
	}

	/**
	 * With foreign keys on, the insert fails, and false is returned, unless both the contact and
	 * the group rows are already stored, so add them first. The schema does not stop the same pair
	 * from being linked twice.
	 */
	public boolean addContactToGroup(MsnContact contact, MsnGroup group) {
		if (contact == null || group == null)
			return false;

		ContentValues values = new ContentValues();

		values.put("contact_id", contact.getAddressBookId());
		values.put("group_id", group.getGroupId());

		return insertRow(TABLE_NAME_CONTACTS_GROUPS, values) != -1;
	}

	/**
	 * Loads every group into the caller's map by group_id, replacing entries with the same key
	 * without clearing the map first.
	 */
	public void fetchGroups(Map<String, MsnGroup> groups) {
		if (mDb == null || !mDb.isOpen())
			return;

		Cursor mCursor = null;
		try {
			mCursor = mDb.query(true, TABLE_NAME_GROUPS, null, null, null, null,
					null, null, null);
		} catch (Exception ex) {

		}

		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					String groupId = mCursor.getString(mCursor
							.getColumnIndex("group_id"));
					String groupName = mCursor.getString(mCursor
							.getColumnIndex("group_name"));
					int groupType = mCursor.getInt(mCursor
							.getColumnIndex("group_type"));

					MsnGroup group = new MsnGroup(groupId, groupType);
					group.setGroupName(groupName);

					groups.put(groupId, group);
				} while (mCursor.moveToNext());
			}

			mCursor.close();
		}
	}

	/**
	 * Expects both maps already filled, for example by fetchMessengerContacts and fetchGroups. A
	 * link whose contact or group is absent from its map, such as a contact that is not
	 * messenger-enabled, is skipped.
	 */
	public void fetchContactsRelationship(Map<String, MsnContact> contacts,
			Map<String, MsnGroup> groups) {
		if (mDb == null || !mDb.isOpen())
			return;

		Cursor mCursor = null;
		try {
			mCursor = mDb.query(true, TABLE_NAME_CONTACTS_GROUPS, null, null,
					null, null, null, null, null);
		} catch (Exception ex) {

		}

		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					String contactId = mCursor.getString(mCursor
							.getColumnIndex("contact_id"));
					String groupId = mCursor.getString(mCursor
							.getColumnIndex("group_id"));

					MsnContact contact = contacts.get(contactId);
					MsnGroup group = groups.get(groupId);

					if (contact != null && group != null) {
						contact.addBelongGroup(group);
					}
				} while (mCursor.moveToNext());
			}

			mCursor.close();
		}
	}

	/**
	 * Deletes only the link rows for this exact contact and group pair; unlike the other methods,
	 * a failure here prints its stack trace before returning false.
	 */
	public boolean removeContactFromGroup(MsnContact contact, MsnGroup group) {
		if (contact == null || group == null)
			return false;

		if (mDb == null || !mDb.isOpen())
			return false;

		try {
			return mDb.delete(TABLE_NAME_CONTACTS_GROUPS,
					"contact_id=? AND group_id=?",
					new String[] { contact.getAddressBookId(),
							group.getGroupId() }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Every owner setter updates the single row keyed by ownerId and returns false if that row is
	 * missing, for example when the database was created earlier for another owner and so was
	 * never seeded for this one.
	 */
	public boolean saveOwnerDisplayName(String name) {
		return updateColumnString(TABLE_NAME_OWNER, "name", name, "owner_id",
				ownerId);
	}

	public boolean saveOwnerRoamingDate(String roamingDate) {
		return updateColumnString(TABLE_NAME_OWNER, "roaming_date", roamingDate,
				"owner_id", ownerId);
	}

	public boolean saveOwnerRoamingDisplayName(String roamingName) {
		return updateColumnString(TABLE_NAME_OWNER, "roaming_name", roamingName,
				"owner_id", ownerId);
	}

	public boolean saveOwnerPersonalMessage(String personalMessage) {
		return updateColumnString(TABLE_NAME_OWNER, "personal_message",
				personalMessage, "owner_id", ownerId);
	}

	/**
	 * The given object string is stored in the roaming_sha1d column.
	 */
	public boolean saveOwnerMsnObject(String msnObject) {
		return updateColumnString(TABLE_NAME_OWNER, "roaming_sha1d", msnObject,
				"owner_id", ownerId);
	}

	public boolean saveOwnerProfileResourceId(String resourceId) {
		return updateColumnString(TABLE_NAME_OWNER,
				"roaming_profile_resource_id", resourceId, "owner_id", ownerId);
	}

	public boolean saveOwnerPhotoResourceId(String resourceId) {
		return updateColumnString(TABLE_NAME_OWNER,
				"roaming_photo_resource_id", resourceId, "owner_id", ownerId);
	}

	public boolean saveOwnerPreAuthURL(String preAuthURL) {
		return updateColumnString(TABLE_NAME_OWNER, "roaming_pre_auth_url",
				preAuthURL, "owner_id", ownerId);
	}

	public boolean saveOwnerCID(String cid) {
		return updateColumnString(TABLE_NAME_OWNER, "cid", cid, "owner_id",
				ownerId);
	}

	/**
	 * Every owner getter reads from the row keyed by ownerId and returns null when that row is
	 * missing or the column was never set.
	 */
	public String getOwnerDisplayName() {
		return fetchColumnString(TABLE_NAME_OWNER, "name", "owner_id", ownerId);
	}

	public String getOwnerRoamingDate() {
		return fetchColumnString(TABLE_NAME_OWNER, "roaming_date", "owner_id",
				ownerId);
	}

	public String getOwnerRoamingDisplayName() {
		return fetchColumnString(TABLE_NAME_OWNER, "roaming_name", "owner_id",
				ownerId);
	}

	public String getOwnerPersonalMessage() {
		return fetchColumnString(TABLE_NAME_OWNER, "personal_message",
				"owner_id", ownerId);
	}

	public String getOwnerMsnObject() {
		return fetchColumnString(TABLE_NAME_OWNER, "roaming_sha1d", "owner_id",
				ownerId);
	}

	public String getOwnerProfileResourceId() {
		return fetchColumnString(TABLE_NAME_OWNER,
				"roaming_profile_resource_id", "owner_id", ownerId);
	}

	public String getOwnerPhotoResourceId() {
		return fetchColumnString(TABLE_NAME_OWNER,
				"roaming_photo_resource_id", "owner_id", ownerId);
	}

	public String getOwnerPreAuthURL() {
		return fetchColumnString(TABLE_NAME_OWNER, "roaming_pre_auth_url",
				"owner_id", ownerId);
	}

	public String getOwnerCID() {
		return fetchColumnString(TABLE_NAME_OWNER, "cid", "owner_id", ownerId);
	}

	/**
	 * A non-static inner class, so it reads the adapter's databaseFile path and sets the adapter's
	 * mustInitialize flag.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// A null factory gives the default cursors; the version constant decides whether
			// onCreate or onUpgrade runs.
			super(context, databaseFile, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// contacts and groups are created before contacts_groups, the table that references
			// them.
			try {
				db.execSQL(CREATE_TABLE_VERSIONS);
				db.execSQL(CREATE_TABLE_MEMBERS);
				db.execSQL(CREATE_TABLE_CONTACTS);
				db.execSQL(CREATE_TABLE_OWNER);
				db.execSQL(CREATE_TABLE_GROUPS);
				db.execSQL(CREATE_TABLE_CONTACTS_GROUPS);
				db.execSQL(CREATE_TABLE_IMAGES);
				// Reached only if every statement succeeds; a failure is caught, the flag stays
				// false, and open() skips the seeding.
				mustInitialize = true;
			} catch (SQLException ex) {

			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// No migration: the link table is dropped first, then the other six tables, and
			// onCreate rebuilds them and sets mustInitialize so open() seeds fresh rows. Every
			// cached contact, member and version date is lost, so the section versions read back
			// as null.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACTS_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GROUPS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OWNER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_VERSIONS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_IMAGES);

			onCreate(db);
		}

	}

}
