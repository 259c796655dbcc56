/*
 * Starts a MessengerService under Robolectric with an intent naming a user and password, then
 * checks that account's files and cache through its MsnMessenger. setUp builds a fresh service for
 * each test, so every test sees only the files that service made for USER. The first test checks
 * where the account's databases and tiles land on disk. The second checks which objects the cache
 * reports and loads: the owner's picture from the tile store, and a type-11 object from its
 * voice-clip temporary file.
 */
package messenger.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import messenger.core.MsnObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.MessengerService;

@RunWith(RobolectricTestRunner.class)
public class MsnCacheTest {

	private static final String USER = "alice@example.com";

	private MessengerService service;
	private MsnMessenger messenger;

	@Before
	public void setUp() {
		// The extras name the account the service starts for; USER is also the folder name the
		// first test looks under.
		Intent start = new Intent().putExtra("start_reason", 1).putExtra("user", USER).putExtra("password", "secret");
		// create and then startCommand run the service lifecycle in order, so getMessenger returns
		// the messenger made for this intent.
		service = Robolectric.buildService(MessengerService.class, start).create().startCommand(0, 1).get();
		messenger = service.getMessenger();
	}

	/** The login screen's clear-cache finds an account's data under <files>/Accounts/<user>/. */
	@Test
	public void accountDataLiesWhereClearCacheLooksForIt() {
		byte[] picture = "picture".getBytes();
		// The contacts database is opened before the checks, so contacts.db and messages.db exist
		// by the time they are asserted.
		messenger.getAddressBook().getDatabaseHelper().open();
		// The tile is keyed by the SHA-1 form of its bytes, the same key loadTile uses later.
		messenger.getCache().saveTile(MsnObject.getSha1d(picture), picture);

		File account = new File(new File(service.getFilesDir(), "Accounts"), USER);
		assertTrue(new File(account, "contacts.db").exists());
		assertTrue(new File(account, "messages.db").exists());
		// One saved tile gives exactly one entry in UserTiles.
		assertEquals(1, new File(account, "UserTiles").list().length);
	}

	/** A peer gets the owner's picture from the tiles and a sent voice clip from its temporary file. */
	@Test
	public void servesOnlyTheObjectsItHolds() throws Exception {
		MsnCache cache = messenger.getCache();
		byte[] data = "picture".getBytes();
		MsnObject picture = MsnObject.getInstance(USER, data);
		// Nothing has been saved yet, so the object is reported absent.
		assertFalse(cache.existObject(picture));
		cache.saveTile(picture.getSha1d(), data);
		assertArrayEquals(data, cache.loadObject(picture));

		// Same creator and bytes as the picture, but type 11 makes the cache look in the
		// voice-clip temporary file, so the saved tile does not count for it.
		MsnObject clip = MsnObject.getInstance(USER, data);
		clip.setType(11);
		assertFalse(cache.existObject(clip));
		// With no temporary file, loadObject returns null rather than throwing.
		assertNull(cache.loadObject(clip));
		// Writing the clip's temporary file directly is enough for the cache to then report it and
		// return its bytes.
		try (FileOutputStream out = new FileOutputStream(cache.getVoiceClipTempFile(clip))) {
			out.write(data);
		}
		assertTrue(cache.existObject(clip));
		assertArrayEquals(data, cache.loadObject(clip));
	}
}
