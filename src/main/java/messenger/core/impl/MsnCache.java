/*
 * Resolves every file path for one signed-in account and reads and writes whole files as byte
 * arrays. Tiles and voice clips are named after their MsnObject's SHA1D made file-safe, so the
 * same data always maps to the same file name. Folders are created on demand, and read or write
 * failures come back as null or false rather than as exceptions.
 */
package messenger.core.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import messenger.core.MsnObject;
import messenger.core.addressbook.MsnUser;

/**
 * The files of one account. Private ones live in {@code <files>/Accounts/<user>/}: the databases
 * (contacts.db, messages.db), the picture tiles (UserTiles) and the voice clips (VoiceClips).
 * Files meant for the user (received files, saved conversations) go to the app's external files
 * folder, and temporary ones to its external cache; both fall back to internal storage when no
 * external storage is mounted.
 */
public class MsnCache {

	private static final String TILES_FOLDER = "UserTiles";
	private static final String VOICE_CLIPS_FOLDER = "VoiceClips";

	private final Context context;
	private final File internalFilesDirectory;

	/**
	 * Runs before the rest of the messenger exists, so it reads only the user id.
	 */
	public MsnCache(Context appContext, MsnMessenger messenger) {
		this.context = appContext;
		// Each user id gets its own folder, so two accounts keep separate files.
		this.internalFilesDirectory = new File(new File(appContext.getFilesDir(), "Accounts"), messenger.getUserId());
		// The result of mkdirs is ignored, so an existing folder is not an error.
		this.internalFilesDirectory.mkdirs();
	}

	public File getInternalFilesDirectory() {
		return internalFilesDirectory;
	}

	public File getTilesFolder() {
		// Unlike the voice clips folder, this one is not created here; writeFile creates it before
		// a tile is saved.
		return new File(internalFilesDirectory, TILES_FOLDER);
	}

	public File getExternalCacheDirectory() {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is not mounted, and the internal
		// cache is used then.
		return dir != null ? dir : context.getCacheDir();
	}

	public void saveTile(String hash, byte[] data) {
		writeFile(getTileFile(hash), data);
	}

	/**
	 * @return the tile, or null when none is saved under this hash
	 */
	public byte[] loadTile(String hash) {
		File file = getTileFile(hash);
		// Checking first makes a missing tile return null without going through an exception.
		return file.exists() ? loadFile(file) : null;
	}

	/**
	 * Saves a received voice clip as it came, to be decoded into
	 * {@link #getVoiceClipDestinationFile(MsnObject)} when compressed.
	 * 
	 * @return the file, or null when it could not be written
	 */
	public File saveTempVoiceClip(MsnObject voiceClip, byte[] data) {
		// The .tmp suffix keeps the raw clip apart from its decoded .wav, which shares the same
		// base name.
		File file = new File(getVoiceClipsFolder(), fileName(voiceClip.getSha1d()) + ".tmp");
		return writeFile(file, data) ? file : null;
	}

	/** The decoded WAV of a received voice clip. */
	public File getVoiceClipDestinationFile(MsnObject voiceClip) {
		return new File(getVoiceClipsFolder(), fileName(voiceClip.getSha1d()) + ".wav");
	}

	/** A new file to record a voice clip for the contact into. */
	public File getVoiceClipDestinationFile(MsnUser contact) {
		// The current time in milliseconds makes each recording a new file; for example, id "a/b"
		// gives "a_b-", then the milliseconds, then ".wav".
		return new File(getVoiceClipsFolder(), safeName(contact.getId()) + "-" + System.currentTimeMillis() + ".wav");
	}

	/**
	 * The compressed voice clip that is sent, kept until the peer fetches it. It lies in the
	 * external cache directory, so a file made there can be renamed to it.
	 */
	public File getVoiceClipTempFile(MsnObject voiceClip) {
		return new File(getExternalCacheDirectory(), "VoiceClip-" + fileName(voiceClip.getSha1d()) + ".wav");
	}

	public File getReceivedFile(String contactId, String fileName) {
		// Received files are grouped by sender under ReceivedFiles, and fileName is used exactly
		// as given.
		File dir = new File(new File(getExternalFilesDirectory(), "ReceivedFiles"), safeName(contactId));
		dir.mkdirs();
		return new File(dir, fileName);
	}

	public File getConversationHistoryFile(String name) {
		File dir = new File(getExternalFilesDirectory(), "Conversations");
		dir.mkdirs();
		return new File(dir, safeName(name));
	}

	/**
	 * The data of an object of the owner a peer asks for: the display picture (type 3) from the
	 * tiles, a sent voice clip (type 11) from its temporary file.
	 * 
	 * @return the data, or null when the object is not here
	 */
	public byte[] loadObject(MsnObject object) {
		File file = getObjectFile(object);
		// Unknown types give no file, so they read as absent.
		return file != null && file.exists() ? loadFile(file) : null;
	}

	public boolean existObject(MsnObject object) {
		File file = getObjectFile(object);
		return file != null && file.exists();
	}

	/**
	 * @return the content of the file, or null when it cannot be read
	 */
	public byte[] loadFile(File file) {
		try {
			// readStream closes the stream, also when reading fails.
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the file holding what was read from in, or null when it could not be written
	 */
	public File saveLogFile(String name, InputStream in) {
		try {
			File file = new File(getExternalCacheDirectory(), safeName(name));
			// A failure in either reading or writing gives null.
			return writeFile(file, readStream(in)) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	private File getObjectFile(MsnObject object) {
		switch (object.getType()) {
			case 3:
				return getTileFile(object.getSha1d());
			case 11:
				return getVoiceClipTempFile(object);
			default:
				return null;
		}
	}

	private File getTileFile(String hash) {
		return new File(getTilesFolder(), fileName(hash));
	}

	private File getVoiceClipsFolder() {
		File dir = new File(internalFilesDirectory, VOICE_CLIPS_FOLDER);
		dir.mkdirs();
		return dir;
	}

	private File getExternalFilesDirectory() {
		File dir = context.getExternalFilesDir(null);
		// Falls back to the account's private folder, so without external storage, received files
		// and saved conversations stay internal.
		return dir != null ? dir : internalFilesDirectory;
	}

	/**
	 * A Base64 hash as a file name: '/' and '+' become '_' and '-', so two hashes never share a
	 * name.
	 */
	private static String fileName(String hash) {
		// For example, "ab/c+d=" becomes "ab_c-d=".
		return hash.replace('/', '_').replace('+', '-');
	}

	/** Characters that are not allowed in file names become '_'. */
	private static String safeName(String name) {
		// For example, "a:b/c" becomes "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	private static boolean writeFile(File file, byte[] data) {
		// Creates the parent folders first, so callers need not.
		file.getParentFile().mkdirs();
		// try-with-resources closes the stream even when the write throws.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static byte[] readStream(InputStream in) throws IOException {
		// Owns the stream: it is closed here whatever happens.
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
