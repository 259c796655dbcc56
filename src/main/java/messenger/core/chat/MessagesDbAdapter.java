/*
 * Stores chat history in a SQLite file under a given root directory, with one table per
 * conversation named after the thread contact's address-book id (cid_) or a digest of its id
 * (md5_). open() must run before any other call, because it sets mDb. The first time the file is
 * created, the helper merges thread tables and user tiles from older per-owner folders in the
 * app's files and cache directories. Writers create the thread table on demand and then insert or
 * update rows. Readers rebuild typed ChatItem objects from rows through getChatItem, either as
 * pages with date and load-more markers or as a plain-text transcript.
 */
package messenger.core.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import messenger.core.addressbook.MsnUser;
import messenger.core.addressbook.contacts.MsnContact;
import messenger.core.addressbook.members.Member;
import messenger.core.impl.MsnMessenger;
import messenger.core.util.DigestUtils;
import messenger.core.util.StorageManager;

import util.DateUtils;

public class MessagesDbAdapter {
	
	private static final String TAG = "MessagesDbAdapter";
	
	public static final String DATABASE_NAME = "messages.db";
	
	/**
	 * Column names shared by every thread table; createThreadTable defines them and
	 * addMessagesToDatabase reads the same names back from older databases.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_CONTACT = "contact";
	public static final String KEY_CONTACT_ID = "contact_id";
	public static final String KEY_ITEM_TYPE = "item_type";
	public static final String KEY_ITEM_DATA = "item_data";
	
	/**
	 * Absolute path of messages.db inside the root directory given to the constructor; it is
	 * passed to SQLiteOpenHelper as the database name.
	 */
	private String databaseFile;
	
	/**
	 * Null until open(); methods that use it check that it is non-null and open, so before open()
	 * they return false or null.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Both helpers use this version, and both onUpgrade methods are empty, so a change here alters
	 * no existing table.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private DatabaseHelper mDbHelper;
	
	/**
	 * Used to build the helpers, to locate the files and cache directories during the merge, and
	 * to render item text through ChatItem.getString.
	 */
	private Context ctx;	
	
	/**
	 * Supplies the owner id for merge paths, the tiles cache folder, the address book for
	 * resolving contacts and the application adapter for live file transfers.
	 */
	private MsnMessenger messenger;
	
	/**
	 * Only records paths and references; no database is touched until open().
	 */
	public MessagesDbAdapter(Context context, File rootDirectory, MsnMessenger messenger) {
		super();
		ctx = context;		
		databaseFile = new File(rootDirectory, DATABASE_NAME).getAbsolutePath();
		this.messenger = messenger;
	}
	
	/**
	 * Open the messages database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public MessagesDbAdapter open() throws SQLException {
		// getWritableDatabase creates the file and runs DatabaseHelper.onCreate only if it does
		// not exist yet, so the legacy merge happens at most once per database file.
		mDbHelper = new DatabaseHelper(ctx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Does nothing when open() was never called or the database is already closed.
	 */
	public void close() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	
	/**
	 * Non-static so that onCreate can reach ctx, messenger and addMessagesToDatabase of the
	 * enclosing adapter.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, databaseFile, null, DATABASE_VERSION);
		}
		
		/**
		 * No table is created here; thread tables appear lazily in addChatItem and updateChatItem,
		 * so with nothing to merge the new database stays empty.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// merge messages and user tiles stored in the owner's folder under the files directory
			File firstMergePath = new File(ctx.getFilesDir(), messenger.getOwner().getId());
			// Each legacy folder is handled the same way: copy its thread tables, move its
			// UserTiles into the cache tiles folder, then delete the folder.
			if (firstMergePath.exists()) {
				try {
					File firstMergeFile = new File(firstMergePath, DATABASE_NAME);
					addMessagesToDatabase(db, firstMergeFile);
					File tilesSource = new File(firstMergePath, "UserTiles");
					if (tilesSource.exists()) {
						File tilesDest = messenger.getCache().getTilesFolder();
						StorageManager.moveFiles(tilesSource, tilesDest);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Outside the try, so the folder is removed even when copying or moving failed
				// partway.
				StorageManager.deleteDir(firstMergePath);
			}
			
			// merge messages and user tiles stored in the owner's folder under the cached accounts
			File accountsPath = new File(ctx.getCacheDir(), "Accounts");
			// Second legacy location is <cacheDir>/Accounts/<ownerId>; rows are appended to the
			// same tables, so a thread present in both folders gets the rows of both.
			File secondMergePath = new File(accountsPath, messenger.getOwner().getId());
			if (secondMergePath.exists()) {
				try {
					File secondMergeFile = new File(secondMergePath, DATABASE_NAME);
					addMessagesToDatabase(db, secondMergeFile);
					File tilesSource = new File(secondMergePath, "UserTiles");
					if (tilesSource.exists()) {
						File tilesDest = messenger.getCache().getTilesFolder();
						StorageManager.moveFiles(tilesSource, tilesDest);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				StorageManager.deleteDir(secondMergePath);
			}
		}
		
		/**
		 * An existing database at a lower version is only re-stamped with DATABASE_VERSION; its
		 * tables are left as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//nothing to do here
		}
		
	}
	
	/**
	 * Opens a legacy database at an arbitrary path; its empty callbacks mean opening neither
	 * creates nor migrates any table.
	 */
	private static class DatabaseHelperUpdate extends SQLiteOpenHelper {
		
		public DatabaseHelperUpdate(Context context, String databaseFile) {
			super(context, databaseFile, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			//nothing to do here			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//nothing to do here
		}
		
	}
	
	/**
	 * Copies each cid_ or md5_ table of the legacy file into newDatabase row by row, creating
	 * missing tables; _id is not copied, so copied rows get fresh ids. A null, missing or
	 * non-regular file is skipped without error.
	 */
	private void addMessagesToDatabase(SQLiteDatabase newDatabase, File oldMessagesFile) {
		if(oldMessagesFile != null && oldMessagesFile.exists() && oldMessagesFile.isFile()) {
			
			DatabaseHelperUpdate dbHelperUpdate = new DatabaseHelperUpdate(ctx, oldMessagesFile.getAbsolutePath());
			SQLiteDatabase olderDatabase = dbHelperUpdate.getWritableDatabase();
			
			if(olderDatabase.isOpen()) {
				// get all tables, only thread tables are copied
				String SQL_GET_ALL_TABLES = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
				// sqlite_master also lists internal tables such as android_metadata or
				// sqlite_sequence; the prefix check below skips them.
				Cursor c = olderDatabase.rawQuery(SQL_GET_ALL_TABLES, null);
				c.moveToFirst();
				if (c.isAfterLast() == false) {
					do {						
						String thread = c.getString(0);
						if (!thread.startsWith("cid_") && !thread.startsWith("md5_")) {
							// Inside a do-while, continue jumps to the while condition, so
							// moveToNext still advances to the next table name.
							continue;
						}
						if(!existsThreadTable(newDatabase, thread)) {
							createThreadTable(newDatabase, thread);
						}
						
						Cursor threadMessagesCursor = olderDatabase.query(thread, null,
								null, null, null, null, null);
						threadMessagesCursor.moveToFirst();
						if (threadMessagesCursor.isAfterLast() == false) {
							do {
								// Columns are looked up by name, so the legacy table's column
								// order does not matter, but each of the five named columns is
								// expected to be present.
								long timeStamp = threadMessagesCursor.getLong(threadMessagesCursor.getColumnIndex(KEY_TIMESTAMP));
								long contactType = threadMessagesCursor.getInt(threadMessagesCursor.getColumnIndex(KEY_CONTACT));
								String contactId = threadMessagesCursor.getString(threadMessagesCursor.getColumnIndex(KEY_CONTACT_ID));
								int itemType = threadMessagesCursor.getInt(threadMessagesCursor.getColumnIndex(KEY_ITEM_TYPE));
								String itemData = threadMessagesCursor.getString(threadMessagesCursor.getColumnIndex(KEY_ITEM_DATA));
								
								ContentValues initialValues = new ContentValues();
								initialValues.put(KEY_TIMESTAMP, timeStamp);
						    	initialValues.put(KEY_CONTACT, contactType);
						    	initialValues.put(KEY_CONTACT_ID, contactId);
						    	initialValues.put(KEY_ITEM_TYPE, itemType);
						    	initialValues.put(KEY_ITEM_DATA, itemData);    	
						    	
						    	// No _id is supplied, so AUTOINCREMENT assigns one; the returned
						    	// row id, -1 on failure, is not checked.
						    	newDatabase.insert(thread, null, initialValues);
				    			
						    	
							} while (threadMessagesCursor.moveToNext());
						}
						threadMessagesCursor.close();
						
						
					} while (c.moveToNext());
				}
				c.close();		
				olderDatabase.close();
			}			
		}
	}
	
	/**
	 * Returns false for null arguments; otherwise creates the thread table if needed and inserts,
	 * and on success the item carries the new row id that updateChatItem and deleteMessage later
	 * match on.
	 */
	public boolean addChatItem(ChatThread thread, ChatItem chatItem) {
		
		if (thread == null || chatItem == null) {
			return false;
		}
		
		String threadTableName = getTableName(thread);
		if (threadTableName == null) {
			return false;
		}
		
		if(!existsThreadTable(mDb, threadTableName)) {
			createThreadTable(mDb, threadTableName);
		}
		return insertChatItem(thread, threadTableName, chatItem);
	}
	
	/**
	 * Only the item_data text of an already stored item is replaced, matched by chatItem.getId();
	 * for a thread without a table this creates an empty table and then returns false because no
	 * row matches.
	 */
	public boolean updateChatItem(ChatThread thread, ChatItem chatItem) {
		if (thread == null || chatItem == null) {
			return false;
		}
		
		String threadTableName = getTableName(thread);
		if (threadTableName == null) {
			return false;
		}
		
		if(!existsThreadTable(mDb, threadTableName)) {
			createThreadTable(mDb, threadTableName);
		}
		return updateChatItemContent(threadTableName, chatItem);
	}
	
	/**
	 * The table name is bound as a query argument, so any string can be checked; any exception
	 * counts as "does not exist".
	 */
	private boolean existsThreadTable(SQLiteDatabase db, String tableName) {
		boolean exists = false;
		
		if(tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		
		try {
			Cursor mCursor = db.query("sqlite_master", new String[] { "name" },
         			"type = ? AND name= ?", new String[] { "table", tableName },
         			null, null, null);
			 
			if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                	exists = true;
                }
                mCursor.close();
            }
		} catch (Exception e) {
			//Do Nothing
		}
		
		return exists;
	}
	
	/**
	 * The name is concatenated unquoted into the SQL, so it must be a valid identifier; errors
	 * such as the table already existing are swallowed.
	 */
	private void createThreadTable(SQLiteDatabase db, String tableName) {
		
		if(tableName == null || db == null || !db.isOpen()) {
			return;
		}
		
		String createTableQuery = "CREATE TABLE " + tableName + " (";
		createTableQuery += KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
		createTableQuery += KEY_TIMESTAMP + " INTEGER, ";
		createTableQuery += KEY_CONTACT + " INTEGER, ";
		createTableQuery += KEY_CONTACT_ID + " STRING, ";
		createTableQuery += KEY_ITEM_TYPE + " integer, ";
		createTableQuery += KEY_ITEM_DATA + " TEXT);";
		
		try {
			db.execSQL(createTableQuery);
		} catch (Exception e) {
			//Do Nothing
		}
	}
	
	/**
	 * IF EXISTS makes dropping a thread that was never stored still return true.
	 */
	public boolean deleteThreadTable(ChatThread chatThread) {
		
		if(chatThread == null || mDb == null || !mDb.isOpen()) {
			return false;
		}
		
		try {
			String dropTableQuery = "DROP TABLE IF EXISTS " + getTableName(chatThread) + ";";
			mDb.execSQL(dropTableQuery);
			return true;
		} catch (Exception e) {
			//Do Nothing
		}
		return false;
	}
	
	/**
	 * Keeps the table and deletes every row; a thread with no table makes delete throw, which
	 * gives false.
	 */
	public boolean clearThreadMessages(ChatThread chatThread) {
		
		if(chatThread == null || mDb == null || !mDb.isOpen()) {
			return false;
		}
		
		try {
			mDb.delete(getTableName(chatThread), null, null);
			return true;
		} catch (Exception e) {
			//Do Nothing
		}
		return false;
	}
	
	/**
	 * Example: address-book id "ab-12" gives "cid_ab_12"; a contact without one gives "md5_" plus
	 * DigestUtils.md5 of its id. The thread contact must be an MsnContact for the cast.
	 */
	private String getTableName(ChatThread chatThread) {
		MsnContact contact = (MsnContact) chatThread.getThreadContact();
		String threadName;
		
		if (contact.getAddressBookId() != null) {
			// Hyphens are not allowed in the unquoted identifiers that createThreadTable and the
			// DROP statements build.
			threadName = "cid_" + contact.getAddressBookId().replaceAll("\\-", "_");
		} else {
			threadName = "md5_" + DigestUtils.md5(contact.getId());
		}
		
		return threadName;
	}
	
	/**
	 * Only item_data is rewritten; timestamp, contact columns and item type keep their inserted
	 * values. Success means at least one row matched the id.
	 */
	private boolean updateChatItemContent(String threadTableName, ChatItem chatItem) {
		boolean success = false;
		
		if (mDb == null || !mDb.isOpen()) {
			return false;
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ITEM_DATA, chatItem.getString(ctx));
		
		try {
			int rowsAffected =  mDb.update(threadTableName, initialValues,
					KEY_ID + " = ?", new String[] { String.valueOf(chatItem.getId()) });
			
			if (rowsAffected > 0) {
				success = true;
			}
		} catch (Exception e) {
			//Do Nothing
		}
		
		return success;
	}
	
	/**
	 * Contact codes are "0" for the owner, "1" for the thread contact and "2" for another
	 * participant, whose contact_id is "<member type code>:<id>", e.g. code c and id u give "c:u";
	 * getChatItem decodes the same format.
	 */
	private boolean insertChatItem(ChatThread thread, String threadTableName, ChatItem chatItem) {
		boolean success = false;
		
		if (mDb == null || !mDb.isOpen()) {
			return false;
		}
		
		ContentValues initialValues = new ContentValues();
		long timestamp = chatItem.getTimeStamp();
		initialValues.put(KEY_TIMESTAMP, timestamp);
		
		String contactId = null;
		String contactType = "2";
		MsnUser chatItemSender = chatItem.getSender();
		if (chatItemSender.isMessengerOwner()) {
			contactType = "0";
		} else if (chatItemSender.equals(thread.getThreadContact())) {
			contactType = "1";
		} else {
			contactId = chatItemSender.getMemberType().getCode()+":"+chatItemSender.getId();
		}
		
		int itemType = chatItem.getItemType();
		// For invite, join and left items, contact_id instead names the user the event is about,
		// which getChatItem passes back as that item's contact.
		if (itemType == ChatItem.INVITE_REQUEST) {
			MsnUser invitedUser = ((ChatInvite) chatItem).getContact();
			contactId = invitedUser.getMemberType().getCode()+":"+invitedUser.getId();
		} else if (itemType == ChatItem.CONTACT_JOIN) {
			MsnUser joinedUser = ((ChatJoin) chatItem).getContact();
			contactId = joinedUser.getMemberType().getCode()+":"+joinedUser.getId();
		} else if (itemType == ChatItem.CONTACT_LEFT) {
			MsnUser leftUser = ((ChatLeft) chatItem).getContact();
			contactId = leftUser.getMemberType().getCode()+":"+leftUser.getId();
		}
		initialValues.put(KEY_CONTACT, contactType);
		if(contactId != null) {
			initialValues.put(KEY_CONTACT_ID, contactId);
		}
		initialValues.put(KEY_ITEM_TYPE, chatItem.getType());
		initialValues.put(KEY_ITEM_DATA, chatItem.getString(ctx));
		
		try {
			long id = mDb.insert(threadTableName, null, initialValues);
			
			// insert returns -1 rather than throwing on most failures; only a real row id is
			// written back into the item.
			if (id != -1) {
				chatItem.setId(id);
				success = true;
			}
			
		} catch (Exception e) {
			//Do Nothing
		}
		return success;
	}
	
	public boolean deleteAllThreadTables() {
		
		boolean success = false;
		
		if(mDb != null && mDb.isOpen()) {
			try {
				Vector<String> threadTables = new Vector<String>();
				
				// Only thread tables, "cid_" and "md5_" as getTableName names them, are collected for
				// dropping.
				Cursor mCursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type = ?;", new String[]{"table"});
				if(mCursor != null && mCursor.moveToFirst()) {
					do {
						String tableName = mCursor.getString(mCursor.getColumnIndex("name"));
						
						if(tableName != null && (tableName.startsWith("cid_") || tableName.startsWith("md5_"))) {
							threadTables.add(tableName);
						}
					} while(mCursor.moveToNext());
				}
				mCursor.close();
				
				// Dropping starts only after the sqlite_master cursor is closed, so the schema is
				// not changed while it is being read. A failure partway leaves earlier drops in
				// place and returns false.
				for (String table : threadTables) {
					String dropTableQuery = "DROP TABLE IF EXISTS " + table + ";";
					mDb.execSQL(dropTableQuery);
				}
				success = true;
			} catch (Exception e) {
			}
		}
		
		
		return success;
	}
	
	public boolean clearMessage(ChatThread chatThread, ChatItem chatItem) {
		return false;
	}
	
	/**
	 * Returns null when the thread has no table or no rows. Rows come newest first, at most
	 * numberOfMessages, and only those strictly older than startTime unless startTime is -1.
	 * Example with limit 2 and rows A (day 2) and B (day 1): the list is A, ChatDate(A), B,
	 * ChatLoad(B), so a date marker follows the items of its day, and the ChatLoad timestamp
	 * serves as the next startTime.
	 */
	public ArrayList<ChatItem> fetchChatThreadMessages(ChatThread chatThread, long startTime, int numberOfMessages) {
		
		boolean tableExists = this.existsThreadTable(mDb, getTableName(chatThread));
		if(!tableExists) {
			return null;
		}
		
		ArrayList<ChatItem> chatItems = null;
		int numMsgLoaded = 0;
		long chatThreadTimeStamp = startTime;
		
		if (mDb != null && mDb.isOpen()) {
			Cursor mCursor = null;
			try {
				String filter = null;
				String[] filterValues = null;
				if (startTime != -1) {
					filter = "timestamp < ?";
					filterValues = new String[1];
					filterValues[0] = String.valueOf(startTime);
				}
				mCursor = mDb.query(getTableName(chatThread),
						new String[] { KEY_ID, KEY_TIMESTAMP, KEY_CONTACT,
								KEY_CONTACT_ID, KEY_ITEM_TYPE, KEY_ITEM_DATA }, filter,
						filterValues, null, null, KEY_TIMESTAMP + " DESC",
						String.valueOf(numberOfMessages));
				
				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						// Counts cursor rows, including rows getChatItem cannot turn into an item,
						// so the "page full" test below is against rows read.
						numMsgLoaded = mCursor.getCount();
						chatItems = new ArrayList<ChatItem>();						
						do {
							ChatItem chatItem = getChatItem(chatThread, mCursor);							
							if(chatItem != null) {								
								long timeStamp = chatItem.getTimeStamp();
								// The > 0 test means the first item of a page with startTime -1
								// gets no marker; with a real startTime, a day change from the
								// previous page's oldest item adds one.
								if (chatThreadTimeStamp > 0
										&& !DateUtils.sameDay(chatThreadTimeStamp,
												timeStamp)) {
									ChatDate chatDate = new ChatDate(0, chatThreadTimeStamp);
									chatItems.add(chatDate);
								}
								chatThreadTimeStamp = timeStamp;
								chatItems.add(chatItem);
							}
						} while (mCursor.moveToNext());						
					}
					mCursor.close();											
				}
			} catch (Exception e) {
				// Only the cursor is closed; the items loaded before the error are kept.
				if (mCursor != null)
					mCursor.close();
			}			
		}
		
		if (chatItems != null) {
			// A full page means older rows may exist, so a ChatLoad marker carrying the oldest
			// item's timestamp is appended.
			if (numMsgLoaded >= numberOfMessages) {
				ChatItem lastLoadedChatItemInThread = chatItems.get(chatItems
						.size() - 1);
				ChatLoad chatLoad = new ChatLoad(0, lastLoadedChatItemInThread
						.getTimeStamp());
				chatItems.add(chatLoad);
			} else if (chatItems.size() > 0) {
				ChatItem lastLoadedChatItemInThread = chatItems.get(chatItems
						.size() - 1);
				// On the last page, the oldest day gets its closing date marker unless that day is
				// today.
				long todayTimeStamp = System.currentTimeMillis();
				if (!DateUtils.sameDay(lastLoadedChatItemInThread
						.getTimeStamp(), todayTimeStamp)) {
					ChatDate chatDate = new ChatDate(0,
							lastLoadedChatItemInThread.getTimeStamp());
					chatItems.add(chatDate);
				}
			}
		}
		
		return chatItems;
	}
	
	/**
	 * Deletes by the item's row id; a null chatItem ends in the catch and gives false.
	 */
	public boolean deleteMessage(ChatThread chatThread, ChatItem chatItem) {
		boolean success = false;
		
		if (chatThread == null || mDb == null || !mDb.isOpen()) {
			return false;
		}
		
		try {
			int rowsDeleted = mDb.delete(getTableName(chatThread), KEY_ID + " = ?", new String[] {String.valueOf(chatItem.getId())});
			
			if (rowsDeleted != 0) {
				success = true;
			}
		} catch (Exception e) {
			//Do Nothing
		}
		
		return success;
	}
	
	/**
	 * Reads columns by position, so the cursor's projection must be in KEY_ID, KEY_TIMESTAMP,
	 * KEY_CONTACT, KEY_CONTACT_ID, KEY_ITEM_TYPE, KEY_ITEM_DATA order, as both query callers use.
	 * An unknown item type returns null.
	 */
	private ChatItem getChatItem(ChatThread chatThread, Cursor mCursor) {
		long id = mCursor.getLong(0);
		long timestamp = mCursor.getLong(1);
		long contactType = mCursor.getInt(2);
		String contactId = mCursor.getString(3);
		int itemType = mCursor.getInt(4);
		String itemData = mCursor.getString(5);
		
		MsnUser contact = null;
		if (contactId != null) {
			// The "<member type code>:<id>" value is looked up in the contact list first; a
			// contact not found there is created as a new MsnContact.
			String[] contactArgs = contactId.split("\\:");
			if(contactArgs.length > 1) {
				Member.MemberType memberType = Member.getMemberTypeFromInt(Integer.parseInt(contactArgs[0]));
				contact = messenger.getAddressBook().getContactList().getContactByMessengerId(contactArgs[1], memberType);
				if (contact == null) {
					contact = MsnContact.createContact(null, contactArgs[1], memberType);
				}
			}
		}
		
		MsnUser chatItemSender = null;
		
		// A contact code other than 0, 1 or 2 leaves the sender null.
		if (contactType == 0) {
			chatItemSender = messenger.getOwner();
		} else if (contactType == 1) {
			chatItemSender = chatThread.getThreadContact();
		} else if (contactType == 2) {
			chatItemSender = contact;
		}
		
		ChatItem chatItem = null;
		switch (itemType) {
		case ChatItem.TEXT:
			chatItem = new ChatText(id, timestamp,
					chatItemSender,
					chatThread.getThreadContact(), itemData);
			break;
		case ChatItem.NUDGE:
			chatItem = new ChatNudge(id, timestamp,
					chatItemSender, chatThread
							.getThreadContact(), contactType != 0);
			break;
		case ChatItem.FILE:
			// item_data holds TransferInfo.toString text. A transfer stored as still pending or
			// running is replaced by the live item the application adapter holds for its call id.
			// If no live item exists, it is marked END_CANCELLED and written back through
			// updateChatItem.
			TransferInfo ti = new TransferInfo(itemData);
			if( ti.getStatus() == TransferInfo.TRANSFER 
					|| ti.getStatus() == TransferInfo.INVITE_RECEIVED
					|| ti.getStatus() == TransferInfo.INVITE_SENT) {
				chatItem = messenger.getApplicationAdapter().getChatItem(ti.getCallId());
				
				if(chatItem == null) {
					chatItem = new ChatFile(id, timestamp, chatItemSender, chatThread.getThreadContact(), contactType != 0, ti);
					ti.setStatus(TransferInfo.END_CANCELLED);
					updateChatItem(chatThread, chatItem); // Store the transfer as ended in cancel mode
				}
				
			} else {
				chatItem = new ChatFile(id, timestamp, chatItemSender, chatThread.getThreadContact(), contactType != 0, ti);
			}
			
			break;
		case ChatItem.VOICELIP:
			chatItem = new ChatVoiceClip(id, timestamp,
					chatItemSender, chatThread
							.getThreadContact(), contactType != 0, itemData);
			break;
		case ChatItem.INVITE_REQUEST:
			chatItem = new ChatInvite(id, timestamp,
					chatItemSender, chatThread
							.getThreadContact(), contact);
			break;
		case ChatItem.CONTACT_JOIN:
			chatItem = new ChatJoin(id, timestamp,
					chatItemSender, chatThread
							.getThreadContact(), (MsnContact) contact);
			break;
		case ChatItem.CONTACT_LEFT:
			chatItem = new ChatLeft(id, timestamp,
					chatItemSender, chatThread
							.getThreadContact(), (MsnContact) contact);
			break;
		}
		return chatItem;
	}
	
	/**
	 * Writes the whole thread oldest first as text: a header with the contact's display name and
	 * id, a blank line, then for each item a "sender - date time" line in the device's date and
	 * time formats, followed by the item text. Returns false if there is no table, the database is
	 * closed or any exception occurs.
	 */
	public boolean saveChatThreadMessages(ChatThread chatThread, File file) {
		boolean success = true;
		
		boolean tableExists = this.existsThreadTable(mDb, getTableName(chatThread));		
		if(!tableExists) {
			return false;
		}
		
		if (mDb != null && mDb.isOpen()) {
			Cursor mCursor;
			try {
				mCursor = mDb.query(getTableName(chatThread),
						new String[] { KEY_ID, KEY_TIMESTAMP, KEY_CONTACT,
								KEY_CONTACT_ID, KEY_ITEM_TYPE, KEY_ITEM_DATA }, null,
						null, null, null, KEY_TIMESTAMP + " ASC");
				
				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						// The file is created only when the thread has at least one row; an empty
						// table still returns true.
						FileWriter fstream = new FileWriter(file);
						PrintWriter out = new PrintWriter(fstream);
						
						out
								.println("[Conversation with: "
										+ chatThread.getThreadContact().getDisplayName()
										+ " - "
										+ chatThread.getThreadContact().getId() + "]");
						out.println();
						
						Calendar calendar = Calendar.getInstance();
						DateFormat formatDate = android.text.format.DateFormat.getDateFormat(ctx);
						DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(ctx);
						
						do {
							ChatItem chatItem = getChatItem(chatThread, mCursor);							
							
							long timeStamp = chatItem.getTimeStamp();
							calendar.setTimeInMillis(timeStamp);
							Date time = calendar.getTime();
							out.println(chatItem.getSender().getDisplayName()+ " - " 
									+ formatDate.format(time) + " "+ formatTime.format(time));
							out.println(chatItem.getString(ctx));							
						} while (mCursor.moveToNext());
						
						out.close();
					}
					mCursor.close();
				}
			} catch (Exception e) {
				// Do Nothing
				success = false;
			}
		} else {
			success = false;
		}
		
		return success;
	}
}
