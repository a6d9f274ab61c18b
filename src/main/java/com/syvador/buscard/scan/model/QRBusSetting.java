/*
 * Lays out a bus setting QR body inside QRCode's buffer: a flag word, a marked price, an
 * eight-byte line number, three one-byte lengths, then three variable strings packed back to back.
 * Setters write straight into bytes at BODY_POS_BASE plus an offset, and getters read through
 * BEByteUtil or by resetting and skipping bais. Each string's position comes from the stored
 * lengths of the ones before it, so line name, start and end must be written in that order.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.report.util.BEByteUtil;

import java.util.Date;

public class QRBusSetting extends QRCode {
	/**
	 * Bit values for the two-byte flag field and can be combined; price plus line name gives 1 | 4
	 * = 5.
	 */
	public static final int QR_SETTING_FLAG_PRICE = 1;
	public static final int QR_SETTING_FLAG_LINENO = 2;
	public static final int QR_SETTING_FLAG_LINENAME = 4;
	public static final int QR_SETTING_FLAG_LINESTART = 8;
	public static final int QR_SETTING_FLAG_LINEEND = 16;
	public static final int QR_SETTING_FLAG_POS = 0;
	public static final int QR_SETTING_FLAG_LEN = 2;

	public static final int QR_SETTING_MARKEDPRICE_POS = QR_SETTING_FLAG_POS + QR_SETTING_FLAG_LEN;
	public static final int QR_SETTING_MARKEDPRICE_LEN = 4;

	public static final int QR_SETTING_LINENO_POS = QR_SETTING_MARKEDPRICE_POS + QR_SETTING_MARKEDPRICE_LEN;
	public static final int QR_SETTING_LINENO_LEN = 8;

	public static final int QR_SETTING_LINENAMELEN_POS = QR_SETTING_LINENO_POS + QR_SETTING_LINENO_LEN;
	public static final int QR_SETTING_LINENAMELEN_LEN = 1;
	public static final int QR_SETTING_LINESTARTLEN_POS = QR_SETTING_LINENAMELEN_POS + QR_SETTING_LINENAMELEN_LEN;
	public static final int QR_SETTING_LINESTARTLEN_LEN = 1;
	public static final int QR_SETTING_LINEENDLEN_POS = QR_SETTING_LINESTARTLEN_POS + QR_SETTING_LINESTARTLEN_LEN;
	public static final int QR_SETTING_LINEENDLEN_LEN = 1;
	/**
	 * Flags take body bytes 0 to 1, price 2 to 5, line number 6 to 13 and the lengths 14, 15 and
	 * 16. Variable text therefore starts at body offset 17, which is also the minimum body length.
	 */
	public static final int QR_SETTING_LINENAME_POS = QR_SETTING_LINEENDLEN_POS + QR_SETTING_LINEENDLEN_LEN;
																				
	public static final int QR_BUSSETTING_BODYLEN_MIN = QR_SETTING_LINENAME_POS;

	public QRBusSetting(byte[] buffer) {
		super(buffer);
	}

	public void setSettingFlag(int flag) {
		BEByteUtil.int2Bytes(flag, bytes, BODY_POS_BASE + QR_SETTING_FLAG_POS, QR_SETTING_FLAG_LEN);
	}

	public int getSettingFlag() {
		return BEByteUtil.bytes2Int(bytes, BODY_POS_BASE + QR_SETTING_FLAG_POS, QR_SETTING_FLAG_LEN);
	}

	public void setSettingMarkedPrice(int price) {
		BEByteUtil.int2Bytes(price, bytes, BODY_POS_BASE + QR_SETTING_MARKEDPRICE_POS, QR_SETTING_MARKEDPRICE_LEN);
	}

	public int getSettingMarkedPrice() {
		return BEByteUtil.bytes2Int(bytes, BODY_POS_BASE + QR_SETTING_MARKEDPRICE_POS, QR_SETTING_MARKEDPRICE_LEN);
	}

	/**
	 * Copies at most eight bytes and clears nothing, so a shorter number keeps whatever bytes
	 * followed it. The getter's String.trim strips zero bytes and spaces because it removes every
	 * character up to U+0020.
	 */
	public void setSettingBuslineNo(String line) {
		byte[] lineBytes = line.getBytes();
		System.arraycopy(lineBytes, 0, bytes, BODY_POS_BASE + QR_SETTING_LINENO_POS,
				Math.min(lineBytes.length, QR_SETTING_LINENO_LEN));
	}

	public String getSettingBuslineNo() {
		byte[] lineBytes = new byte[QR_SETTING_LINENO_LEN];
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_SETTING_LINENO_POS);
		bais.read(lineBytes, 0, QR_SETTING_LINENO_LEN);
		return new String(lineBytes).trim();
	}

	public void setSettingLineNameLen(int len) {
		BEByteUtil.int2Bytes(len, bytes, BODY_POS_BASE + QR_SETTING_LINENAMELEN_POS, QR_SETTING_LINENAMELEN_LEN);
	}

	public int getSettingLineNameLen() {
		return BEByteUtil.oneByte2Int(bytes, BODY_POS_BASE + QR_SETTING_LINENAMELEN_POS);
	}

	public void setSettingLineStartLen(int len) {
		BEByteUtil.int2Bytes(len, bytes, BODY_POS_BASE + QR_SETTING_LINESTARTLEN_POS, QR_SETTING_LINESTARTLEN_LEN);
	}

	public int getSettingLineStartLen() {
		return BEByteUtil.oneByte2Int(bytes, BODY_POS_BASE + QR_SETTING_LINESTARTLEN_POS);
	}

	public void setSettingLineEndLen(int len) {
		BEByteUtil.int2Bytes(len, bytes, BODY_POS_BASE + QR_SETTING_LINEENDLEN_POS, QR_SETTING_LINEENDLEN_LEN);
	}

	public int getSettingLineEndLen() {
		return BEByteUtil.oneByte2Int(bytes, BODY_POS_BASE + QR_SETTING_LINEENDLEN_POS);
	}

	/**
	 * The length is counted in bytes of the platform default charset, not in characters, and is
	 * stored in a single byte.
	 */
	public void setSettingLineName(String name) {
		byte[] lineBytes = name.getBytes();
		setSettingLineNameLen(lineBytes.length);
		System.arraycopy(lineBytes, 0, bytes, BODY_POS_BASE + QR_SETTING_LINENAME_POS, lineBytes.length);
	}

	public String getSettingLineName() {
		int len = getSettingLineNameLen();
		byte[] lineBytes = new byte[len];
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_SETTING_LINENAME_POS);
		bais.read(lineBytes, 0, len);
		return new String(lineBytes).trim();
	}

	/**
	 * Placed right after the line name, so the name must already be set; a 5-byte name puts the
	 * start text at body offset 22.
	 */
	public void setSettingLineStart(String name) {
		int offset = getSettingLineNameLen();
		byte[] lineBytes = name.getBytes();
		setSettingLineStartLen(lineBytes.length);
		System.arraycopy(lineBytes, 0, bytes, BODY_POS_BASE + QR_SETTING_LINENAME_POS + offset, lineBytes.length);
	}

	public String getSettingLineStart() {
		int offset = getSettingLineNameLen();
		int len = getSettingLineStartLen();
		byte[] lineBytes = new byte[len];
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_SETTING_LINENAME_POS + offset);
		bais.read(lineBytes, 0, len);
		return new String(lineBytes).trim();
	}

	/**
	 * The offset adds both earlier lengths, so a 5-byte name and a 4-byte start put the end text
	 * at body offset 26. Changing the name or start afterwards moves this position, so the later
	 * strings must be rewritten.
	 */
	public void setSettingLineEnd(String name) {
		int offset = getSettingLineNameLen() + getSettingLineStartLen();
		byte[] lineBytes = name.getBytes();
		setSettingLineEndLen(lineBytes.length);
		System.arraycopy(lineBytes, 0, bytes, BODY_POS_BASE + QR_SETTING_LINENAME_POS + offset, lineBytes.length);
	}

	public String getSettingLineEnd() {
		int offset = getSettingLineNameLen() + getSettingLineStartLen();
		int len = getSettingLineEndLen();
		byte[] lineBytes = new byte[len];
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_SETTING_LINENAME_POS + offset);
		bais.read(lineBytes, 0, len);
		return new String(lineBytes).trim();
	}


	@Override
	public String getTradeOrderNumber() {
		String orderNumber = super.getTradeOrderNumber();
		// A 5-second bucket of the current time is appended, so every call within one bucket gives
		// the same number; 12345 ms gives suffix "2".
		if (isOnlineAuthOfflineCreate()) { // 离线码加上时间戳
			return orderNumber + "_" + Long.toString((new Date().getTime() / 5000));
		} else {
			return orderNumber;
		}
	}

}
