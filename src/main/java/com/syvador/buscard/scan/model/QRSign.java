package com.syvador.buscard.scan.model;

import java.util.Date;

/*
 * 签到签退二维码
 */
public class QRSign extends QRCode {

	/*
	 * 签到签退二维码 Body 解析
	 */
	//打卡
	public static final byte SIGN_PUNCH = 0;
	//签到
	public static final byte SIGN_SIGNON = 1;
	//签退
	public static final byte SIGN_SIGNOFF = 2;
	
	/**
	 * Body layout: sign type at byte 0, role at byte 1, staff number in bytes 2-17, so the body
	 * needs at least 18 bytes.
	 */
	public static final int QRSIGN_TYPE_POS = 0;
	public static final int QRSIGN_TYPE_LEN = 1;
	/**
	 * SIGN_ROLE_DRIVER is the only role value defined here.
	 */
	public static final byte SIGN_ROLE_DRIVER = 0;
	public static final int QRSIGN_ROLE_POS = QRSIGN_TYPE_POS + QRSIGN_TYPE_LEN;
	public static final int QRSIGN_ROLE_LEN = 1;
	public static final int QRSIGN_STAFFNO_POS = QRSIGN_ROLE_POS + QRSIGN_ROLE_LEN;
	public static final int QRSIGN_STAFFNO_LEN = 16;
	
	/**
	 * 常量
	 */
	public static final int QR_SIGN_BODYLEN_MIN = QRSIGN_STAFFNO_POS + QRSIGN_STAFFNO_LEN;
	
	/**
	 * 签到签退构造函数
	 * @param buf body字节流
	 */
	public QRSign(final byte[] buf) {
		super(buf);
	}
	
	/**
	 * 设置签到类型，值为 SIGN_PUNCH / SIGN_SIGNON / SIGN_SIGNOFF
	 * @param signtype 值为 SIGN_PUNCH / SIGN_SIGNON / SIGN_SIGNOFF
	 */
	public void setSignType(final byte signtype) {
		bytes[QRSIGN_TYPE_POS + BODY_POS_BASE] = signtype;
	}
	
	/**
	 * 返回签到类型，值为 SIGN_PUNCH / SIGN_SIGNON / SIGN_SIGNOFF
	 * @return 签到/签退 
	 */
	public byte getSignType() {
		return bytes[QRSIGN_TYPE_POS + BODY_POS_BASE];
	}
	
	/**
	 * 设置员工角色，目前值为 SIGN_ROLE_DRIVER
	 * @param staffrole 员工角色
	 */
	public void setStaffRole(final byte staffrole) {
		bytes[QRSIGN_ROLE_POS + BODY_POS_BASE] = staffrole;
	}
	
	/**
	 * 返回员工角色，目前值为 SIGN_ROLE_DRIVER
	 * @return 员工角色
	 */
	public byte getStaffRole() {
		return bytes[QRSIGN_ROLE_POS + BODY_POS_BASE];
	}
	
	/**
	 * 设置员工卡号
	 * @param staffno 员工卡号
	 */
	public void setStaffNo(final String staffno) {
		final byte[] buf = staffno.getBytes();
		// A staff number longer than 16 bytes is cut; a shorter one leaves the rest of the field
		// unchanged.
		System.arraycopy(buf, 0, bytes, QRSIGN_STAFFNO_POS + BODY_POS_BASE, Math.min(buf.length, QRSIGN_STAFFNO_LEN));
	}
	
	/**
	 * 返回员工卡号
	 * @return 员工卡号
	 */
	public String getStaffNo() {
		final byte[] buf = new byte[QRSIGN_STAFFNO_LEN];
		bais.reset();
		bais.skip(QRSIGN_STAFFNO_POS + BODY_POS_BASE);
		bais.read(buf, 0, QRSIGN_STAFFNO_LEN);
		return new String(buf).trim();
	}

	@Override
	public String getTradeOrderNumber() {
		String s = super.getTradeOrderNumber();
		
		//如果是离线创建在线认证，那么需要添加后缀
		if (isOnlineAuthOfflineCreate()) {
			// The suffix changes every 5 seconds, so retries within one window reuse the same
			// order number.
			s += "_" + Long.toString(new Date().getTime() / 5000);
		}
		
		return s;
	}
}
