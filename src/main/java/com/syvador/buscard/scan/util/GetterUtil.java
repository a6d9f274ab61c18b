package com.syvador.buscard.scan.util;

import com.syvador.buscard.scan.algorithm.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads a value as PosManager keeps it (text in SharedPreferences) or as org.json hands it
 * (numbers, booleans, text), with a default when it is absent or can't be read.
 */
public class GetterUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static int getInteger(Object value) {
		return getInteger(value, 0);
	}

	public static int getInteger(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(getString(value).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLong(Object value, long defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.parseLong(getString(value).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String str = getString(value);
		if ("true".equalsIgnoreCase(str)) {
			return true;
		} else if ("false".equalsIgnoreCase(str)) {
			return false;
		}
		return defaultValue;
	}

	public static String getString(Object value) {
		return getString(value, null);
	}

	public static String getString(Object value, String defaultValue) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return defaultValue;
		}
		return value.toString();
	}

	/**
	 * Reads the accepted types as PosManager.setAcceptQRTypes writes them ("16,17,-1"); null for
	 * text it can't read.
	 */
	public static byte[] trans2AcceptQRTypes(String str) {
		if (str == null) {
			return null;
		}
		try {
			String[] parts = str.split(",");
			byte[] types = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				types[i] = Byte.parseByte(parts[i].trim());
			}
			return types;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Writes the accepted types in the form that trans2AcceptQRTypes reads.
	 */
	public static String bytes2Str(byte[] types) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; types != null && i < types.length; i++) {
			sb.append(i == 0 ? "" : ",").append(types[i]);
		}
		return sb.toString();
	}

	public static boolean isExist(byte[] list, byte value) {
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A dotted IPv4 address, each part 0 to 255.
	 */
	public static boolean verifyIPStr(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The text that a Base64 string holds, or null when it isn't Base64.
	 */
	public static String getStringInBase64Str(String base64) {
		byte[] data = Base64.decode(base64);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
