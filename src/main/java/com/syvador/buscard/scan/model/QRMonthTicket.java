/*
 * Models a monthly-ticket QR code whose body holds a one-byte ticket type at offset 0 and a 3-byte
 * take month at offset 1, giving a minimum body length of 4. Accessors add BODY_POS_BASE to turn
 * body offsets into indexes of the shared bytes array, and the numeric field goes through
 * BEByteUtil. getReuseOrderNumber builds a stable order number from fixed bytes of the code, so a
 * retried trade reuses the same number.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.report.util.BEByteUtil;
import com.syvador.buscard.scan.algorithm.Base64;

/*
 * 月票售卡二维码
 */
public class QRMonthTicket extends QRCode {
	
	/*
	 * 月票售卡二维码 Body 解析
	 */
	//月票类型
	public static final int QR_BUSMONTHTICKET_TYPE_POS = 0;
	public static final int QR_BUSMONTHTICKET_TYPE_LEN = 1;
	//月票充值的月份
	public static final int QR_BUSMONTHTICKET_TAKEMONTH_POS = 1;
	public static final int QR_BUSMONTHTICKET_TAKEMONTH_LEN = 3;
	/**
	 * 常量
	 */
	public static final int QR_BUSMONTHTICKET_BODYLEN_MIN = QR_BUSMONTHTICKET_TAKEMONTH_POS + QR_BUSMONTHTICKET_TAKEMONTH_LEN; 
	
	//普通卡
	public static final byte BUSMONTHTICKET_TYPE_NORMAL = 0;
	//学生卡
	public static final byte BUSMONTHTICKET_TYPE_STUDENT = 1;
	//老人卡
	public static final byte BUSMONTHTICKET_TYPE_OLDMAN = 2;
	//军人卡
	public static final byte BUSMONTHTICKET_TYPE_SOLDIER = 3;
	//工作人员卡
	public static final byte BUSMONTHTICKET_TYPE_STAFF = 4;
	//后台专用卡
	public static final byte BUSMONTHTICKET_TYPE_MONITOR = 5;
	//月票类型，最小类型号
	public static final byte BUSMONTHTICKET_TYPE_MIN = 0;
	//月票类型，最大类型号
	public static final byte BUSMONTHTICKET_TYPE_MAX = 5;
	
	/**
	 * 月票售卡二维码构造函数
	 * @param buf body字节流
	 */
	public QRMonthTicket(final byte[] buf) {
		super(buf);
	}
	
	/**
	 * 设置月票类型
	 * @param cardtype 月票类型
	 */
	public void setTicketType(final byte cardtype) {
		// The value is written as given; nothing checks it against BUSMONTHTICKET_TYPE_MIN or
		// BUSMONTHTICKET_TYPE_MAX.
		bytes[QR_BUSMONTHTICKET_TYPE_POS + BODY_POS_BASE] = cardtype;
	}
	
	/**
	 * 返回月票类型
	 * @return
	 */
	public byte getTicketType() {
		return bytes[QR_BUSMONTHTICKET_TYPE_POS + BODY_POS_BASE];
	}
	
	/**
	 * 设置售卡月份
	 * @param month 售卡月份
	 */
	public void setTakeMonth(final int month) {
		// The month is packed into exactly 3 bytes starting at body offset 1, and getTakeMonth
		// reads back the same span.
		BEByteUtil.int2Bytes(month, bytes, QR_BUSMONTHTICKET_TAKEMONTH_POS + BODY_POS_BASE, QR_BUSMONTHTICKET_TAKEMONTH_LEN);
	}
	
	/**
	 * 返回售卡月份
	 * @return
	 */
	public int getTakeMonth() {
		return BEByteUtil.bytes2Int(bytes, QR_BUSMONTHTICKET_TAKEMONTH_POS + BODY_POS_BASE, QR_BUSMONTHTICKET_TAKEMONTH_LEN);
	}

	/**
	 * 返回本次交易使用的订单号，此订单号由条码中的信息生成，如果本次交易不成功，那么下次重试交易需要使用相同的订单号，以保证
	 * 重试交易的幂等性操作
	 * 月票重用订单号由 [ 偏移10起的8字节 + 偏移24处的1字节 + 月票类型 ] 组合后经 Base64 编码而成
	 * @return 重用订单号
	 */
	@Override
	public String getReuseOrderNumber() {
		// The 10 bytes are the 8 bytes at offset 10, the byte at offset 24, and the ticket type
		// byte.
		final byte[] buf = new byte[10];
		
		// reset comes before every skip because each read moves the stream position; without it
		// the offsets would add up.
		bais.reset();
		bais.skip(10L);
		bais.read(buf, 0, 8);
		
		bais.reset();
		bais.skip(24L);
		bais.read(buf, 8, 1);
		
		bais.reset();
		// Including the type byte means two codes that differ only in ticket type get different
		// reuse numbers.
		bais.skip(QR_BUSMONTHTICKET_TYPE_POS + BODY_POS_BASE);
		bais.read(buf, 9, 1);
		
		return new String(Base64.encode(buf));
	}
}
