// Stand-in for Base64DecoderException of Google's in-app billing v3 sample helper (TrivialDrive "util"), not served by any registry here.
package com.lordalin.tute.utils;

public class Base64DecoderException extends Exception {

	public Base64DecoderException(String pMessage) {
		super(pMessage);
	}
}
