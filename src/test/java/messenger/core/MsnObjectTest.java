/*
 * Tests MsnObject: its string form parses back to an equal object, its SHA1D matches the
 * DisplayPicture hash, and text that is not a usable object parses to null.
 */
package messenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MsnObjectTest {

	/** The string form is sent on the wire and stored in the database, then parsed back. */
	@Test
	public void stringFormParsesBackToTheSameObject() {
		// Size comes from the data. "abc" gives 3.
		MsnObject clip = MsnObject.getInstance("alice@example.com", "abc".getBytes());
		clip.setType(11);
		clip.setURL("http://example.com/a.png");

		MsnObject parsed = MsnObject.parseMsnObject(clip.toString());

		assertEquals(clip, parsed);
		assertEquals(11, parsed.getType());
		assertEquals(3, parsed.getSize());
		assertEquals("http://example.com/a.png", parsed.getURL());
		// Parsing loses nothing, so converting back gives the same string.
		assertEquals(clip.toString(), parsed.toString());
	}

	/** Tiles are saved under the SHA1D, and DisplayPicture hashes are compared with it. */
	@Test
	public void sha1dIsTheDisplayPictureHash() {
		byte[] data = "abc".getBytes();
		MsnObject picture = MsnObject.getInstance("alice@example.com", data);

		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", picture.getSha1d());
		// Building the hash from the raw bytes and from the MsnObject must agree.
		assertEquals(DisplayPicture.fromBuffer(data).getImageHash(), new DisplayPicture(picture).getImageHash());
	}

	/** A UserTileLocation of "0" or "" means no picture. */
	@Test
	public void textThatIsNoMsnObjectGivesNull() {
		assertNull(MsnObject.parseMsnObject("0"));
		assertNull(MsnObject.parseMsnObject(""));
		// An element carrying only a creator still counts as no object.
		assertNull(MsnObject.parseMsnObject("<msnobj Creator=\"bob@example.com\"/>"));
	}
}
