/*
 * Maps a custom month ticket body in QRCode's buffer: an eight-byte line number at offset 0, a
 * three-byte month at 8 and a four-byte days value at 11, for a 15-byte minimum body. Its order
 * number joins codeUUID with the current day of the month.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.report.util.BEByteUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QRCustomMonthTicket extends QRCode {
	public static final int QR_TAKELINE_POS = 0;
	public static final int QR_TAKELINE_LEN = 8;

	public static final int QR_TAKEMONTH_POS = QR_TAKELINE_POS + QR_TAKELINE_LEN;
	public static final int QR_TAKEMONTH_LEN = 3;

	public static final int QR_TAKEDAYS_POS = QR_TAKEMONTH_POS + QR_TAKEMONTH_LEN;
	public static final int QR_TAKEDAYS_LEN = 4;

	public static final int QR_DZBUSMONTHTICKET_BODYLEN_MIN = QR_TAKEDAYS_POS
			+ QR_TAKEDAYS_LEN;

	public QRCustomMonthTicket(byte[] buffer) {
		super(buffer);
	}

	/**
	 * Copies at most eight bytes and leaves the rest as they were; getTakeLine trims spaces and
	 * zero bytes.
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
	
	public void setTakeMonth(int month) {
		BEByteUtil.int2Bytes(month, bytes, BODY_POS_BASE
				+ QR_TAKEMONTH_POS, QR_TAKEMONTH_LEN);
	}

	public int getTakeMonth() {
		return BEByteUtil.bytes2Int(bytes, BODY_POS_BASE
				+ QR_TAKEMONTH_POS, QR_TAKEMONTH_LEN);
	}

	public void setTakeDays(int flag) {
		BEByteUtil.int2Bytes(flag, bytes, BODY_POS_BASE
				+ QR_TAKEDAYS_POS, QR_TAKEDAYS_LEN);
	}

	public int getTakeDays() {
		return BEByteUtil.bytes2Int(bytes, BODY_POS_BASE
				+ QR_TAKEDAYS_POS, QR_TAKEDAYS_LEN);
	}
	
	@Override
	public String getTradeOrderNumber() {
		// 交易单号 = codeUUID + 当天日期(东八区)
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+08:00"));
		// DATE is the day of the month, 1 to 31, appended without padding. Day 5 gives codeUUID +
		// "5" and day 15 gives codeUUID + "15", so the same code gets the same number on that day
		// of any month.
		int calendarDay = c.get(GregorianCalendar.DATE);
		return codeUUID + String.valueOf(calendarDay);
	}
}
