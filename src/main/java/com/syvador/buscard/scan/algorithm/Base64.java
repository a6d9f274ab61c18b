package com.syvador.buscard.scan.algorithm;

/**
 * Standard Base64 with padding.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Returns null for text that isn't Base64.
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return java.util.Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
