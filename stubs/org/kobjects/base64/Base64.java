// Stand-in for kobjects' org.kobjects.base64.Base64 (shipped with ksoap2-android), handing on to
// java.util.Base64. decode skips line breaks and other characters outside the alphabet.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
