// Stand-in for the Base64 class of Google's in-app billing v3 sample helper (TrivialDrive "util"), not served by any registry here.
package com.lordalin.tute.utils;

public class Base64 {

	public static String encode(byte[] pSource) {
		return java.util.Base64.getEncoder().encodeToString(pSource);
	}

	public static byte[] decode(String pSource) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(pSource);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
