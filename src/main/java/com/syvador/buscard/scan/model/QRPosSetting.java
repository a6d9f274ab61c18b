/*
 * Models a POS settings QR code with a fixed body layout: a 2-byte flag word, then host, port,
 * area code, company, device ID, device key, price mode and bus number fields. Each field's
 * position is the previous position plus the previous length, so changing one length shifts every
 * later field and the minimum body length. Setters write into the bytes array, numeric fields
 * through BEByteUtil and text fields as platform-charset bytes cut to the field length. Text
 * getters read through the shared bais stream by reset, skip and read, then trim the result.
 */
package com.syvador.buscard.scan.model;

import com.syvador.buscard.report.util.BEByteUtil;

import java.util.Date;

/*
 * POS 配置信息二维码
 */
public class QRPosSetting extends QRCode {
	
	/*
	 * POS 配置信息二维码 Body 解析
	 */
	public static final int QR_SETTING_FLAG_HOST			  = 0x0001;
	/**
	 * Flag bits are one per field and are combined with OR in the 2-byte flag word, e.g. HOST and
	 * PORT together give 0x0003; no getter here checks a flag before reading its field.
	 */
	public static final int QR_SETTING_FLAG_PORT			  = 0x0002;
	public static final int QR_SETTING_FLAG_AREACODE		  = 0x0004;
	public static final int QR_SETTING_FLAG_COMPANY		  = 0x0008;
	public static final int QR_SETTING_FLAG_DEVICEID		  = 0x0010;
	public static final int QR_SETTING_FLAG_DEVICEKEY	  = 0x0020;
	public static final int QR_SETTING_FLAG_PRICEMODE	  = 0x0040;
	public static final int QR_SETTING_FLAG_BUSNO		  = 0x0080;
	public static final int QR_SETTING_FLAG_POS			  = 0;
	public static final int QR_SETTING_FLAG_LEN			  = 2;
	/**
	 * With a 2-byte flag word, HOST starts at body offset 2, PORT at 18, AREACODE at 20,
	 * BUSCOMPANY at 26, DEVICEID at 28, DEVICEKEY at 36, PRICEMODE at 44 and BUSNO at 45.
	 */
	public static final int QR_SETTING_HOST_POS			  = QR_SETTING_FLAG_POS + QR_SETTING_FLAG_LEN;
	public static final int QR_SETTING_HOST_LEN			  = 16;
	public static final int QR_SETTING_PORT_POS			  = QR_SETTING_HOST_POS + QR_SETTING_HOST_LEN;
	public static final int QR_SETTING_PORT_LEN			  = 2;
	public static final int QR_SETTING_AREACODE_POS		  = QR_SETTING_PORT_POS + QR_SETTING_PORT_LEN;
	public static final int QR_SETTING_AREACODE_LEN		  = 6;
	public static final int QR_SETTING_BUSCOMPANY_POS	  = QR_SETTING_AREACODE_POS + QR_SETTING_AREACODE_LEN;
	public static final int QR_SETTING_BUSCOMPANY_LEN	  = 2;
	public static final int QR_SETTING_DEVICEID_POS		  = QR_SETTING_BUSCOMPANY_POS + QR_SETTING_BUSCOMPANY_LEN;
	public static final int QR_SETTING_DEVICEID_LEN		  = 8;
	public static final int QR_SETTING_DEVICEKEY_POS		  = QR_SETTING_DEVICEID_POS + QR_SETTING_DEVICEID_LEN;
	public static final int QR_SETTING_DEVICEKEY_LEN		  = 8;
	public static final int QR_SETTING_PRICEMODE_POS		  = QR_SETTING_DEVICEKEY_POS + QR_SETTING_DEVICEKEY_LEN;
	public static final int QR_SETTING_PRICEMODE_LEN		  = 1;
	public static final int QR_SETTING_BUSNO_POS			  = QR_SETTING_PRICEMODE_POS + QR_SETTING_PRICEMODE_LEN;
	/**
	 * BUSNO ends at 45 + 8 = 53, which is the minimum body length.
	 */
	public static final int QR_SETTING_BUSNO_LEN			  = 8;
	/**
	 * 常量
	 */
	public static final int QR_SETTING_BODYLEN_MIN       = QR_SETTING_BUSNO_POS + QR_SETTING_BUSNO_LEN;
	
	/**
	 * 设置配置信息二维码构造函数
	 * @param buf body字节流
	 */
	public QRPosSetting(final byte[] buf) {
		super(buf);
	}

	/**
	 * 设置指示标志位
	 * @param flag 指示标志位
	 */
	public void setSettingFlag(final int flag) {
		BEByteUtil.int2Bytes(flag, bytes, QR_SETTING_FLAG_POS + BODY_POS_BASE, QR_SETTING_FLAG_LEN);
	}

	/**
	 * 返回配置信息指示标志位
	 * @return 配置信息指示标志位
	 */
	public int getSettingFlag() {
		return BEByteUtil.bytes2Int(bytes, QR_SETTING_FLAG_POS + BODY_POS_BASE, QR_SETTING_FLAG_LEN);
	}

	/**
	 * 设置后台服务器地址（HOST）
	 * @param serverip 后台服务器地址
	 */
	public void setSettingHost(final String serverip) {
		final byte[] buf = serverip.getBytes();
		// At most 16 bytes are copied and a longer string is cut off; bytes past a shorter string
		// keep whatever they held before.
		System.arraycopy(buf, 0, bytes, QR_SETTING_HOST_POS + BODY_POS_BASE, Math.min(buf.length, QR_SETTING_HOST_LEN));
	}

	/**
	 * 返回后台服务器地址（HOST）
	 * @return 后台服务器地址（HOST）
	 */
	public String getSettingHost() {
		final byte[] buf = new byte[QR_SETTING_HOST_LEN];
		// Resetting first makes the skip count from the start of the stream, not from where an
		// earlier read stopped.
		bais.reset();
		bais.skip(QR_SETTING_HOST_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_HOST_LEN);
		// trim removes padding spaces or NUL bytes left in the 16-byte field.
		return new String(buf).trim();
	}

	/**
	 * 设置后台服务器通讯端口（PORT）
	 * @param serverport 后台服务器通讯端口
	 */
	public void setSettingPort(final int serverport) {
		// Only 2 bytes hold the port, so getSettingPort can return only what fits in those 2
		// bytes.
		BEByteUtil.int2Bytes(serverport, bytes, QR_SETTING_PORT_POS + BODY_POS_BASE, QR_SETTING_PORT_LEN);
	}

	/**
	 * 返回后台服务器通讯端口（PORT）
	 * @return 后台服务器通讯端口
	 */
	public int getSettingPort() {
		return BEByteUtil.bytes2Int(bytes, QR_SETTING_PORT_POS + BODY_POS_BASE, QR_SETTING_PORT_LEN);
	}


	/**
	 * 返回后台服务器通讯端口（PORT）
	 * @return 后台服务器通讯端口
	 */
	public String getSettingPortStr() {
		// Reads the same 2 bytes as getSettingPort but decodes them as characters rather than as
		// the stored integer.
		final byte[] buf = new byte[QR_SETTING_PORT_LEN];
		bais.reset();
		bais.skip(QR_SETTING_PORT_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_PORT_LEN);
		return new String(buf).trim();
	}

	/**
	 * 设置管理区码
	 * @param linenostr
	 */
	public void setSettingAreaCode(final String linenostr) {
		final byte[] buf = linenostr.getBytes();
		// The area code is cut to 6 bytes; the parameter name is used as it stands.
		System.arraycopy(buf, 0, bytes, QR_SETTING_AREACODE_POS + BODY_POS_BASE, Math.min(buf.length, QR_SETTING_AREACODE_LEN));
	}

	/**
	 * 返回区域管理码
	 * @return
	 */
	public String getSettingAreaCode() {
		final byte[] buf = new byte[QR_SETTING_AREACODE_LEN];
		bais.reset();
		bais.skip(QR_SETTING_AREACODE_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_AREACODE_LEN);
		return new String(buf).trim();
	}

	/**
	 * 设置乘车公司码
	 * @param linenostr
	 */
	public void setSettingBuscompany(final String linenostr) {
		final byte[] buf = linenostr.getBytes();
		System.arraycopy(buf, 0, bytes, QR_SETTING_BUSCOMPANY_POS + BODY_POS_BASE, Math.min(buf.length, QR_SETTING_BUSCOMPANY_LEN));
	}

	/**
	 * 返回乘车公司码
	 * @return
	 */
	public String getSettingBuscompany() {
		final byte[] buf = new byte[QR_SETTING_BUSCOMPANY_LEN];
		bais.reset();
		bais.skip(QR_SETTING_BUSCOMPANY_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_BUSCOMPANY_LEN);
		return new String(buf).trim();
	}

	/**
	 * 设置设备ID
	 * @param deviceid 设备ID
	 */
	public void setSettingDeviceID(final String deviceid) {
		final byte[] buf = deviceid.getBytes();
		System.arraycopy(buf, 0, bytes, QR_SETTING_DEVICEID_POS + BODY_POS_BASE, Math.min(buf.length, QR_SETTING_DEVICEID_LEN));
	}

	/**
	 * 返回设备ID
	 * @return 设备ID
	 */
	public String getSettingDeviceID() {
		final byte[] buf = new byte[QR_SETTING_DEVICEID_LEN];
		bais.reset();
		bais.skip(QR_SETTING_DEVICEID_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_DEVICEID_LEN);
		return new String(buf).trim();
	}

	/**
	 * 设置设备密钥
	 * @param devicekey 设备密钥
	 */
	public void setSettingDeviceKey(final String devicekey) {
		final byte[] buf = devicekey.getBytes();
		System.arraycopy(buf, 0, bytes, QR_SETTING_DEVICEKEY_POS + BODY_POS_BASE, Math.min(buf.length, QR_SETTING_DEVICEKEY_LEN));
	}

	/**
	 * 返回设备密钥
	 * @return 设备密钥
	 */
	public String getSettingDeviceKey() {
		final byte[] buf = new byte[QR_SETTING_DEVICEKEY_LEN];
		bais.reset();
		bais.skip(QR_SETTING_DEVICEKEY_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_DEVICEKEY_LEN);
		return new String(buf).trim();
	}

	/**
	 * 设置计价模式
	 * @param pricemode 计价模式
	 */
	public void setSettingPriceMode(final int pricemode) {
		// Price mode takes a single byte at body offset 44.
		BEByteUtil.int2Bytes(pricemode, bytes, QR_SETTING_PRICEMODE_POS + BODY_POS_BASE, QR_SETTING_PRICEMODE_LEN);
	}

	/**
	 * 返回计价模式
	 * @return 计价模式
	 */
	public int getSettingPriceMode() {
		return BEByteUtil.bytes2Int(bytes, QR_SETTING_PRICEMODE_POS + BODY_POS_BASE, QR_SETTING_PRICEMODE_LEN);
	}

	/**
	 * 设置公交车编号（BUSNO）
	 * @param busno 公交车编号
	 */
	public void setSettingBusNo(final String busno) {
		final byte[] buf = busno.getBytes();
		System.arraycopy(buf, 0, bytes, QR_SETTING_BUSNO_POS + BODY_POS_BASE, Math.min(buf.length, QR_SETTING_BUSNO_LEN));
	}

	/**
	 * 返回公交车编号（BUSNO）
	 * @return 公交车编号
	 */
	public String getSettingBusNo() {
		final byte[] buf = new byte[QR_SETTING_BUSNO_LEN];
		bais.reset();
		bais.skip(QR_SETTING_BUSNO_POS + BODY_POS_BASE);
		bais.read(buf, 0, QR_SETTING_BUSNO_LEN);
		return new String(buf).trim();
	}

	@Override
	public String getTradeOrderNumber() {
		String s = super.getTradeOrderNumber();
		
		//如果是离线创建在线认证，那么需要添加后缀
		if (isOnlineAuthOfflineCreate()) {
			// Same 5-second bucket suffix as the other settings codes, so repeated calls within
			// one window return the same number.
			s += "_" + Long.toString(new Date().getTime() / 5000);
		}
		
		return s;
	}
	
}
