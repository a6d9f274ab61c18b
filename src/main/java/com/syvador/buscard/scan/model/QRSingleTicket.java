package com.syvador.buscard.scan.model;

import com.syvador.buscard.report.util.BEByteUtil;

/**
 * 单次票二维码
 *
 */
public class QRSingleTicket extends QRCode {
	
	/**
	 * 单次票二维码 Body 解析
	 */
	//单次票价
	public static final int QR_TICKETPRICE_POS = 0;
	/**
	 * The price fills body bytes 0-3, so the body needs at least 4 bytes.
	 */
	public static final int QR_TICKETPRICE_LEN = 4;
	/**
	 * 常量
	 */
	public static final int QR_BUSTICKET_BODYLEN_MIN = QR_TICKETPRICE_POS + QR_TICKETPRICE_LEN; 
	
	/**
	 * 单次票构造函数
	 * @param buf body字节流
	 */
	public QRSingleTicket(final byte[] buf) {
		super(buf);
	}
	
	/**
	 * 设置单次票面值
	 * @param ticketprice 单次票面值
	 */
	public void setTicketPrice(final int ticketprice) {
		BEByteUtil.int2Bytes(ticketprice, bytes, QR_TICKETPRICE_POS + BODY_POS_BASE, QR_TICKETPRICE_LEN);
	}
	
	/**
	 * 返回单次票面值
	 * @return 单次票面值
	 */
	public int getTicketPrice() {
		return BEByteUtil.bytes2Int(bytes, QR_TICKETPRICE_POS + BODY_POS_BASE, QR_TICKETPRICE_LEN);
	}

	/**
	 * No time suffix is added here, so every scan of the same code gives the same order number.
	 */
	@Override
	public String getTradeOrderNumber() {
		// 单次票订单号直接使用二维码唯一号
		return codeUUID;
	}
}
