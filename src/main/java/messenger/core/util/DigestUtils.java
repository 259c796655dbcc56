/*
 * Static hashing helpers over java.security.MessageDigest. sha1 returns raw bytes and md5
 * hex-encodes its result. Both go through digest, which turns a missing algorithm into an
 * unchecked exception.
 */
package messenger.core.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

	private DigestUtils() {
	}

	public static byte[] sha1(byte[] data) {
		return digest("SHA-1", data);
	}

	/**
	 * @return the MD5 of the UTF-8 bytes of s, as lower case hex
	 */
	public static String md5(String s) {
		byte[] hash = digest("MD5", s.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		// Masking with 0xff stops negative bytes from printing sign-extended, so byte -1 gives
		// "ff" and byte 10 gives "0a".
		for (byte b : hash)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
