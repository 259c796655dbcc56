/*
 * Reads a WAV file's codec type through the native wavinfo library and sends the file to the
 * matching decoder. Only GSM0610_CODEC and SIREN7_CODEC count as compressed or can be decoded. Any
 * other type, including -1, makes decodeWav return false.
 */
package util.wavaudio;

public class Wav {

	private final static String TAG = "WavDecoder";
	public final static int GSM0610_CODEC = 49;
	public final static int SIREN7_CODEC = 654;

	static{
		System.loadLibrary("wavinfo");
	}

	public static native int getWavType(String wavFileName);

	public static boolean isCompressed(String fileName) {
		int type = getWavType(fileName);
		return type == GSM0610_CODEC || type == SIREN7_CODEC;
	}

	public static boolean decodeWav(String rawFileName, String decodedFileName) {
		boolean res = false;

		int type = getWavType(rawFileName);

		switch(type) {
		case GSM0610_CODEC:
			res = Gsm0610.decodeFile(rawFileName, decodedFileName);
			break;
		case SIREN7_CODEC:
			res = Siren7.decodeFile(rawFileName, decodedFileName);
			break;
		case -1:
		default:
			res = false;
			break;
		}

		return res;
	}
}
