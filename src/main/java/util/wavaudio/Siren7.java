/*
 * Converts whole files between raw and compressed audio through the native siren library.
 */
package util.wavaudio;

public class Siren7 {

	static{
		System.loadLibrary("siren");
	}

	public static native boolean encodeFile(String rawFileName, String compressedFileName);

	public static native boolean decodeFile(String compressedFileName, String rawFileName);
}
