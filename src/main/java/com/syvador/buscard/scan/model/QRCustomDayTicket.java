/*
 * Maps a custom day ticket body: an eight-byte line number at body offset 0 and a four-byte day
 * value at offset 8, for a 12-byte minimum body. Values go into QRCode's buffer and are read back
 * through bais or BEByteUtil.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.report.util.BEByteUtil;

public class QRCustomDayTicket extends QRCode {
	public static final int QR_TAKELINE_POS = 0;
	public static final int QR_TAKELINE_LEN = 8;

	public static final int QR_TAKEDAY_POS = QR_TAKELINE_POS + QR_TAKELINE_LEN;
	public static final int QR_TAKEDAY_LEN = 4;

	public static final int QR_DZBUSDAYTICKET_BODYLEN_MIN = QR_TAKEDAY_POS
			+ QR_TAKEDAY_LEN;

	public QRCustomDayTicket(byte[] buffer) {
		super(buffer);
	}

	/**
	 * Copies at most eight bytes and leaves the remaining bytes as they were; getTakeLine trims
	 * spaces and zero bytes.
	 */
	public void setTakeLine(String lineno) {
		byte[] lineBytes = lineno.getBytes();
		System.arraycopy(lineBytes, 0, bytes, BODY_POS_BASE
				+ QR_TAKELINE_POS, Math.min(lineBytes.length,
				QR_TAKELINE_LEN));
	}

	public String getTakeLine() {
		byte[] lineBytes = new byte[QR_TAKELINE_LEN];
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_TAKELINE_POS);
		bais.read(lineBytes, 0, QR_TAKELINE_LEN);
		return new String(lineBytes).trim();
	}
	
	public void setTakeDay(int flag) {
		BEByteUtil.int2Bytes(flag, bytes, BODY_POS_BASE
				+ QR_TAKEDAY_POS, QR_TAKEDAY_LEN);
	}

	public int getTakeDay() {
		return BEByteUtil.bytes2Int(bytes, BODY_POS_BASE
				+ QR_TAKEDAY_POS, QR_TAKEDAY_LEN);
	}
	
	@Override
	public String getTradeOrderNumber() {
		// Returns codeUUID alone and does not call the parent's order number, so no time suffix is
		// added.
		return codeUUID;
	}
}
