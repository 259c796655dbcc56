/*
 * Downloads a URL's body into a byte array with 5-second connect and read timeouts, reading
 * exactly the declared content length.
 */
package messenger.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {
	private static final String TAG = HttpUtils.class.getName();
	
	/**
	 * FileNotFoundException is rethrown; any other failure, including an unknown length or a short
	 * body, returns null.
	 */
	public static byte[] downloadFromURL(String httpurl) throws FileNotFoundException {
		byte[] fileData = null;
		try {
			URL url = new URL(httpurl);
			URLConnection con = url.openConnection();
			con.setReadTimeout(5000);
			con.setConnectTimeout(5000);
			con.connect();

			DataInputStream dis = new DataInputStream(con.getInputStream());
			fileData = readFully(dis, con.getContentLength());
			dis.close();
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (Exception e) {
			fileData = null;
		}
		return fileData;
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Unknown content length");
		byte[] chunk = new byte[8192];
		// The initial size is capped at one chunk of 8192 bytes; the output stream grows as data
		// arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// A stream that ends before length bytes throws EOFException instead of returning a
			// short array.
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
