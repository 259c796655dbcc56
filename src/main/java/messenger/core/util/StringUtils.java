/*
 * UTF-8 conversions and the text escaping used when building and reading XML and HTML. htmlEncode
 * is the shared base: xmlEscaping adds &apos; on top of it, while xmlScaping escapes only the
 * three specials that matter in element text. htmlDecode walks the text once, hands each "&...;"
 * run to decodeEntity, and copies the run unchanged when that returns null.
 */
package messenger.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class StringUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private StringUtils() {
	}

	/**
	 * @return the UTF-8 bytes of s
	 */
	public static byte[] getBytes(String s) {
		return s.getBytes(UTF8);
	}

	/**
	 * Reads the stream to its end and closes it. A null stream gives an empty array.
	 */
	public static byte[] getBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null)
			return out.toByteArray();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			// Closing in finally releases the stream even when read throws; the IOException still
			// reaches the caller.
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * @return the UTF-8 text between the buffer's position and limit; the position does not move
	 */
	public static String getString(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		// Reading through a duplicate moves only the copy's position, so the caller's position and
		// limit stay as they were.
		buffer.duplicate().get(bytes);
		return new String(bytes, UTF8);
	}

	public static String getString(byte[] bytes) {
		return new String(bytes, UTF8);
	}

	/**
	 * Escapes &amp; &lt; &gt; and &quot;; ' stays, as emoticon codes hold it. A null text gives "".
	 */
	public static String htmlEncode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric references with
	 * their chars; any other '&amp;' stays as it is. Null gives null.
	 */
	public static String htmlDecode(String s) {
		// Text with no '&' has nothing to decode and is returned as the same instance.
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// indexOf searches to the end of the text. In "a & b; c" the candidate is " b", which
			// decodeEntity rejects, so that '&' is copied as it is.
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// end > i also rules out end == -1, which happens when no ';' follows.
			String decoded = end > i ? decodeEntity(s.substring(i + 1, end)) : null;
			if (decoded != null) {
				sb.append(decoded);
				i = end + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String decodeEntity(String name) {
		if (name.equals("amp"))
			return "&";
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.startsWith("#")) {
			try {
				int code = name.startsWith("#x") || name.startsWith("#X")
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				// A code above 0xFFFF becomes a surrogate pair, so "#x1F600" yields two chars. Bad
				// digits such as "#12a" raise NumberFormatException, a subclass of
				// IllegalArgumentException, and so do out-of-range codes. Either way the entity is
				// left undecoded.
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Escapes the XML specials &amp; &lt; &gt; &quot; and ' for a SOAP body. Null gives null.
	 */
	public static String xmlEscaping(String s) {
		if (s == null)
			return null;
		// htmlEncode runs first, so the '&' of the added &apos; is not escaped a second time.
		return htmlEncode(s).replace("'", "&apos;");
	}

	/**
	 * The reverse of xmlEscaping. Null gives null.
	 */
	public static String xmlUnescaping(String s) {
		return htmlDecode(s);
	}

	/**
	 * Escapes &amp; &lt; and &gt; in len chars of buf from offset, so that text read by a SAX
	 * parser can be written back into XML.
	 */
	public static String xmlScaping(char[] buf, int offset, int len) {
		StringBuilder sb = new StringBuilder(len);
		// The caller must keep offset + len within buf, as a SAX characters callback does.
		for (int i = offset; i < offset + len; i++) {
			char c = buf[i];
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
