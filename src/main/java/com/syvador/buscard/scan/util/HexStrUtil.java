package com.syvador.buscard.scan.util;

public class HexStrUtil {

	/**
	 * Packed BCD, two digits a byte: "202612" gives 20 26 12. An odd count gets a leading 0.
	 */
	public static byte[] str2Bcd(String digits) {
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		byte[] bcd = new byte[digits.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			bcd[i] = (byte) ((high << 4) | low);
		}
		return bcd;
	}

	/**
	 * A non-empty string made only of c.
	 */
	public static boolean isStringSameChar(String str, char c) {
		return isStringSameChar(str, c, 1);
	}

	/**
	 * At least n characters, all of them c.
	 */
	public static boolean isStringSameChar(String str, char c, int n) {
		if (str == null || str.length() == 0 || str.length() < n) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != c) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Readable hex of the first len bytes, 16 to a line, for the logs.
	 */
	public static String bytesToHexPerfectString(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();
		int n = Math.min(len, bytes.length);
		for (int i = 0; i < n; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xff));
			sb.append((i % 16 == 15 || i == n - 1) ? "\r\n" : " ");
		}
		return sb.toString();
	}

	/**
	 * Plain lower-case hex digits of len bytes from pos.
	 */
	public static String bytesToHexStr(byte[] bytes, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos; i < pos + len; i++) {
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
