/*
 * Stores a one-byte ticket type at the start of a credit-pay QR body in QRCode's buffer, so the
 * body needs at least one byte; TYPE_WECHAR, value 0, is the only type defined.
 */
package com.syvador.buscard.scan.model;

public class QRCreditPayTicket extends QRCode {
    public static final byte TYPE_WECHAR = 0;
    
	public static final int QR_BUSCREDITTICKET_TYPE_POS = 0;
	public static final int QR_BUSCREDITTICKET_TYPE_LEN = 1;

	public static final int QR_BUSCREDITTICKET_BODYLEN_MIN = QR_BUSCREDITTICKET_TYPE_POS
			+ QR_BUSCREDITTICKET_TYPE_LEN;


	public QRCreditPayTicket(byte[] buffer) {
		super(buffer);
	}

	public void setTicketType(byte cardtype) {
		bytes[BODY_POS_BASE + QR_BUSCREDITTICKET_TYPE_POS] = cardtype;
	}

	public byte getTicketType() {
		return bytes[BODY_POS_BASE + QR_BUSCREDITTICKET_TYPE_POS];
	}
}
