/*
 * Names a display picture by a hash string and a type, MSNOBJECT or URLIMAGE. The factories either
 * take a given hash or derive one as Base64 (no line breaks) of a SHA-1 digest, and each returns
 * null for null input. Only the MsnObject constructor keeps an object.
 */
package messenger.core;

import android.util.Base64;

import messenger.core.util.DigestUtils;

/**
 * Supported display pictures
 */
public class DisplayPicture {
	public static enum PictureType { MSNOBJECT, URLIMAGE };
	private PictureType imageType;
	private final String imageHash;
	
	private MsnObject object;
	
	public DisplayPicture(MsnObject object){
		imageType = PictureType.MSNOBJECT;
		// The hash is copied from the object's getSha1d, so a null object throws here.
		imageHash = object.getSha1d();
		
		this.object = object;
	}
	
	public MsnObject getMsnObject(){
		return this.object;
	}
	
	public boolean isMsnObject(){
		return imageType == PictureType.MSNOBJECT;
	}
	
	public DisplayPicture(String imageHash, PictureType imageType){
		this.imageHash = imageHash;
		this.imageType = imageType;
	}
	
	public String getImageHash() { return imageHash; }

	public PictureType getPictureType() {
		return imageType;
	}
	
	public static DisplayPicture fromBuffer(byte[] buffer) {
		DisplayPicture picture = null;
		
		if(buffer != null) {
			// SHA-1 gives 20 bytes, which encode to a 28-character Base64 string.
			String hash = Base64.encodeToString(DigestUtils.sha1(buffer), Base64.NO_WRAP);
	
			picture = new DisplayPicture(hash, PictureType.MSNOBJECT);
		}
		
		return picture;
	}
	
	public static DisplayPicture fromURL(String url) {
		DisplayPicture picture = null;
		
		if(url != null) {
			// getBytes() uses the platform default charset.
			String hash = Base64.encodeToString(DigestUtils.sha1(url.getBytes()), Base64.NO_WRAP);
	
			picture = new DisplayPicture(hash, PictureType.URLIMAGE);
		}
		
		return picture;
	}
	
	public static DisplayPicture fromHash(String hash) {
		return hash != null?new DisplayPicture(hash, PictureType.MSNOBJECT):null;
	}
}
