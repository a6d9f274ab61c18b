/*
 * Reads and writes a driver's staff number, 16 bytes at the start of a sign-out QR body in
 * QRCode's buffer. Codes created offline under online authorisation get a time bucket added to
 * their order number.
 */
package com.syvador.buscard.scan.model;

import java.util.Date;

public class QRDriverSignout extends QRCode {
	public static final int QR_DRIVERSIGNOUT_STAFFNO_POS = 0;
	public static final int QR_DRIVERSIGNOUT_STAFFNO_LEN = 16;
	public static final int QR_DRIVERSIGNOUT_BODYLEN_MIN =
			QR_DRIVERSIGNOUT_STAFFNO_POS + QR_DRIVERSIGNOUT_STAFFNO_LEN;

	public QRDriverSignout(byte[] bytes) {
		super(bytes);
	}

	/**
	 * Longer numbers are cut to 16 bytes, and shorter ones leave the later bytes untouched;
	 * getDriverNo trims spaces and zero bytes.
	 */
	public void setDriverNo(String no) {
		byte[] noBytes = no.getBytes();
		System.arraycopy(noBytes, 0, bytes, BODY_POS_BASE + QR_DRIVERSIGNOUT_STAFFNO_POS,
				Math.min(noBytes.length, QR_DRIVERSIGNOUT_STAFFNO_LEN));
	}

	public String getDriverNo() {
		byte[] noBytes = new byte[QR_DRIVERSIGNOUT_STAFFNO_LEN];
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_DRIVERSIGNOUT_STAFFNO_POS);
		bais.read(noBytes, 0, QR_DRIVERSIGNOUT_STAFFNO_LEN);
		return new String(noBytes).trim();
	}

	@Override
	public String getTradeOrderNumber() {
		String orderNumber = super.getTradeOrderNumber();
		// The suffix is the current time divided by 5000 ms, so repeated calls within one 5-second
		// span give the same number.
		if (isOnlineAuthOfflineCreate()) { // 离线码加上时间戳
			return orderNumber + "_" + Long.toString((new Date().getTime() / 5000));
		} else {
			return orderNumber;
		}
	}
}
