/*
 * Builds an msnobj descriptor from raw data or parses one from text, and writes it back out with
 * toString. getInstance hashes the data for SHA1D and then derives SHA1C from the other fields.
 * setType recomputes SHA1C because the type is one of its inputs. Equality and hashing depend on
 * SHA1D alone.
 */
package messenger.core;

import android.util.Base64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messenger.core.util.DigestUtils;

/**
 * An MSN object descriptor: the {@code <msnobj .../>} tag that names a display picture or a voice
 * clip by its creator, size, type and SHA1D. It is sent on the wire and stored in the database in
 * its string form, which {@link #parseMsnObject(String)} reads back.
 */
public class MsnObject {

	/**
	 * Matches name="value" pairs; a value cannot contain a double quote.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private String creator;
	private int size;
	private int type;
	private String location;
	private String friendly;
	private String sha1d;
	private String sha1c;
	private String url;

	private MsnObject() {
	}

	/**
	 * A descriptor of data created by creatorId: a display picture (type 3) until setType says
	 * otherwise.
	 */
	public static MsnObject getInstance(String creatorId, byte[] data) {
		MsnObject object = new MsnObject();
		object.creator = creatorId;
		object.size = data.length;
		object.type = 3;
		object.location = "0";
		// Base64 of an empty UTF-16 friendly name with its terminator
		object.friendly = "AAA=";
		object.sha1d = getSha1d(data);
		// Runs last because SHA1C covers every field set above.
		object.updateSha1c();
		return object;
	}

	/**
	 * @return the object, or null when the text is not an msnobj tag with a SHA1D
	 */
	public static MsnObject parseMsnObject(String text) {
		// Whitespace is allowed before the tag.
		if (text == null || !text.trim().startsWith("<msnobj"))
			return null;
		MsnObject object = new MsnObject();
		Matcher m = ATTRIBUTE.matcher(text);
		try {
			// Attributes may come in any order; unknown names are skipped, and a repeated name
			// keeps its last value.
			while (m.find()) {
				String name = m.group(1);
				String value = m.group(2);
				if ("Creator".equals(name))
					object.creator = value;
				else if ("Size".equals(name))
					object.size = Integer.parseInt(value);
				else if ("Type".equals(name))
					object.type = Integer.parseInt(value);
				else if ("Location".equals(name))
					object.location = value;
				else if ("Friendly".equals(name))
					object.friendly = value;
				else if ("SHA1D".equals(name))
					object.sha1d = value;
				else if ("SHA1C".equals(name))
					object.sha1c = value;
				else if ("Url".equals(name))
					object.url = value;
			}
		} catch (NumberFormatException e) {
			// A Size or Type that is not a number rejects the whole tag.
			return null;
		}
		// A parsed SHA1C is kept exactly as it was read, not recomputed, so toString writes it
		// back unchanged.
		return object.sha1d != null ? object : null;
	}

	/**
	 * The SHA1D of data, the same hash as {@link DisplayPicture#fromBuffer(byte[])} gives.
	 */
	public static String getSha1d(byte[] data) {
		DisplayPicture picture = DisplayPicture.fromBuffer(data);
		// Null when fromBuffer gives no picture for the data.
		return picture != null ? picture.getImageHash() : null;
	}

	public String getSha1d() {
		return sha1d;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		updateSha1c();
	}

	public int getSize() {
		return size;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/** SHA1C is the Base64 SHA-1 of the other fields, names and values concatenated. */
	private void updateSha1c() {
		// For example, Creator a, Size 10 and Type 3 start the hashed text as
		// "CreatoraSize10Type3", followed by the Location, Friendly and SHA1D pairs.
		String fields = "Creator" + creator + "Size" + size + "Type" + type + "Location" + location
				+ "Friendly" + friendly + "SHA1D" + sha1d;
		// NO_WRAP keeps the Base64 on one line so it fits inside the attribute.
		sha1c = Base64.encodeToString(DigestUtils.sha1(fields.getBytes()), Base64.NO_WRAP);
	}

	/** Same SHA1D means the same data. */
	@Override
	public boolean equals(Object o) {
		// Type, Url and the other fields are ignored, so two descriptors of the same data compare
		// equal.
		return o instanceof MsnObject && sha1d.equals(((MsnObject) o).sha1d);
	}

	@Override
	public int hashCode() {
		return sha1d.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<msnobj");
		append(sb, "Creator", creator);
		append(sb, "Size", String.valueOf(size));
		append(sb, "Type", String.valueOf(type));
		append(sb, "Location", location);
		append(sb, "Friendly", friendly);
		append(sb, "SHA1D", sha1d);
		append(sb, "SHA1C", sha1c);
		append(sb, "Url", url);
		return sb.append("/>").toString();
	}

	/** Attributes without a value are left out. */
	private static void append(StringBuilder sb, String name, String value) {
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(value).append('"');
	}
}
