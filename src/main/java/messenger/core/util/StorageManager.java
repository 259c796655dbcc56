package messenger.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageManager {
    protected Context ctx;
    public StorageManager(Context ctx) {
      this.ctx = ctx;
    }

  /** Checks if external storage is available for read and write **/
  public static boolean isExternalStorageWriteable() {
  	// Only MEDIA_MOUNTED counts; a read-only mount returns false.
  	boolean mExternalStorageWriteable = false;
  	String state = Environment.getExternalStorageState();

  	if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
          mExternalStorageWriteable = true;
  	}

  	return mExternalStorageWriteable;
	}

  /** Checks if external storage is available to at least read **/
	public static boolean isExternalStorageReadable() {

  	// Unlike the writeable check, a read-only mount also returns true.
  	boolean mExternalStorageAvailable = false;
  	String state = Environment.getExternalStorageState();

  	if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
    } else {
      // Something else is wrong. It may be one of many other states, but all we need
      //  to know is we can neither read nor write
      mExternalStorageAvailable = false;
    }
  	return mExternalStorageAvailable;
	}

  /**
   * Depth-first, because File.delete fails on a non-empty directory. Plain files are deleted too.
   * Stops at the first failure, leaving the tree partly deleted.
   */
  public static boolean deleteDir(File dir) {
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i=0; i<children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }

    // The directory is now empty so delete it
    return dir.delete();
  }

  /** Move files from sourcePath to destPath, skipping those already present in destPath **/
  public static void moveFiles(File sourcePath,File destPath)
  { 
    // Moves only the top-level entries; subdirectories are renamed as a whole. Entries whose names
    // already exist in destPath stay in sourcePath. A non-directory source does nothing.
    if (sourcePath.isDirectory())
    { 
      // mkdirs also creates any missing parent directories.
      if (!destPath.exists())
        destPath.mkdirs();

      String[] children = sourcePath.list();

      for (int i=0; i<children.length; i++)
      {
        File src = new File(sourcePath, children[i]);
        File dst = new File(destPath, children[i]);

        if (!dst.exists())
          src.renameTo(dst);
      }
  	}
  }

}
