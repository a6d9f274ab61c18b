/*
 * Reads and writes the card type and discount at the start of a bus card QR body in the byte
 * buffer QRCode holds, and builds a Base64 reuse order number from header and body bytes. Body
 * offsets are added to BODY_POS_BASE.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.scan.algorithm.Base64;

/**
 * 公交卡二维码：卡类型与优惠折扣
 */
public class QRBusCard extends QRCode {
	public static final int QR_BUSCARD_CARDTYPE_POS = 0;
	public static final int QR_BUSCARD_CARDTYPE_LEN = 1;
	public static final int QR_BUSCARD_DISCOUNT_POS = QR_BUSCARD_CARDTYPE_POS + QR_BUSCARD_CARDTYPE_LEN;
	public static final int QR_BUSCARD_DISCOUNT_LEN = 2;
	/**
	 * Card type takes body byte 0 and discount bytes 1 to 2, so the body needs at least 3 bytes.
	 */
	public static final int QR_BUSCARD_BODYLEN_MIN = QR_BUSCARD_DISCOUNT_POS + QR_BUSCARD_DISCOUNT_LEN;

	public static final byte CARD_TYPE_NORMAL = 0;
	public static final byte CARD_TYPE_STUDENT = 1;
	public static final byte CARD_TYPE_OLDMAN = 2;
	public static final byte CARD_TYPE_SOLDIER = 3;
	public static final byte CARD_TYPE_STAFF = 4;

	/**
	 * Bounds of the type range 0 to 4; setCardType writes any byte without checking against them.
	 */
	public static final byte CARD_TYPE_MIN = CARD_TYPE_NORMAL;
	public static final byte CARD_TYPE_MAX = CARD_TYPE_STAFF;

	public QRBusCard(byte[] buffer) {
		super(buffer);
	}

	public void setCardType(byte cardtype) {
		bytes[BODY_POS_BASE + QR_BUSCARD_CARDTYPE_POS] = cardtype;
	}

	public byte getCardType() {
		return bytes[BODY_POS_BASE + QR_BUSCARD_CARDTYPE_POS];
	}

	/**
	 * Only the first of the two discount bytes is written, and getDiscount reads back that same
	 * byte.
	 */
	public void setDiscount(byte discount) {
		bytes[BODY_POS_BASE + QR_BUSCARD_DISCOUNT_POS] = discount;
	}

	public byte getDiscount() {
		return bytes[BODY_POS_BASE + QR_BUSCARD_DISCOUNT_POS];
	}

	@Override
	public String getReuseOrderNumber() {
		// Builds ten bytes: the user id (8 from offset 10), the trade type (offset 24) and the card
		// type. Each read resets the stream first, so every skip counts from the start.
		byte[] reuseOrderData = new byte[10];
		bais.reset();
		bais.skip(10);
		bais.read(reuseOrderData, 0, 8);
		bais.reset();
		bais.skip(24);
		bais.read(reuseOrderData, 8, 1);
		bais.reset();
		bais.skip(BODY_POS_BASE + QR_BUSCARD_CARDTYPE_POS);
		bais.read(reuseOrderData, 9, QR_BUSCARD_CARDTYPE_LEN);
		return Base64.encode(reuseOrderData);
	}
}
