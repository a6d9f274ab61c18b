/*
 * Wraps one scanned QR payload and reads or writes its fixed-offset header, optional extension
 * block, business body, code block and trailing four-byte signature. The FIXED version has no
 * extension-length byte, so its body starts one byte earlier, at 27. The positions of body, code
 * and signature are derived from the length bytes at offsets 25–27. genBusQrcode is the entry
 * point: it unmasks the buffer in place, checks version, total length, accepted type, area and
 * company against the POS manager, and hands a type-specific subclass to the PosResult. validQR
 * then checks the RSA-decoded code, the time window and the TOTP signature, and stores the UUID
 * that getTradeBody embeds afterwards.
 */
package com.syvador.buscard.scan.model;

import android.util.Log;

import com.syvador.buscard.IPosManage;
import com.syvador.buscard.persistence.PosResult;
import com.syvador.buscard.report.util.BEByteUtil;
import com.syvador.buscard.scan.SyvadorPosManage;
import com.syvador.buscard.scan.algorithm.Base64;
import com.syvador.buscard.scan.algorithm.OTP;
import com.syvador.buscard.scan.algorithm.RSABigIntegerCoder;
import com.syvador.buscard.scan.util.GetterUtil;
import com.syvador.buscard.scan.util.HexStrUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QRCode
{
	/**
	 * Tag for every Log call in validQR.
	 */
	private static final String TAG = "PosReportManager";
	
	public static final int SDK_VERSION = 2;
	public static final int PUBLIC_KEY_NUM = 30;
	public static final int STAFFNO_LEN = 16;
	

	public static final int MAX_MSG_BYTES = 256;

	// 版本
	public static final int QR_VERSION_POS      = 0;
	public static final int QR_VERSION_LEN      = 1;

	public static final byte QR_VERSION_FIXED	= (byte) 0xA1;  // "二维码无扩展字段格式版本"
	public static final byte QR_VERSION_FLEX	= (byte) 0xA2;	// "二维码扩展字段格式版本"
	
	// 标志预留
	public static final int QR_FLAG_POS			= 1;
	public static final int QR_FLAG_LEN			= 1;
	
	/**
	 * Bits tested in the one-byte flag at offset 1; the static helpers at the end of the class
	 * combine them.
	 */
	public static final int QR_FLAG_OFFLINE_AUTH			= 1;
	public static final int QR_FLAG_OFFLINE_CREATE			= 2;
	public static final int QR_FLAG_AUTOREFRESH_CREATE		= 4;
	public static final int QR_FLAG_ONLINE2OFFLINE			= 8;
	
	
	// 区域代码
	public static final int QR_AREA_POS         = 2;
	public static final int QR_AREA_LEN         = 6;

	// 公司代码
	public static final int QR_COMPANYNO_POS         = 8;
	public static final int QR_COMPANYNO_LEN         = 2;
	
	// 用户ID
	public static final int QR_USERID_POS         = 10;
	public static final int QR_USERID_LEN         = 8;

	// 二维码生成时间
	public static final int QR_TIMESTAMP_POS    = 18;
	public static final int QR_TIMESTAMP_LEN    = 4;
	
	// PIN码
	public static final int QR_PINCODE_POS          = 22;
	public static final int QR_PINCODE_LEN          = 1;
	
	// 用户区域
	public static final int QR_TRADE_USERREGION_POS    = 2;
	public static final int QR_TRADE_USERREGION_LEN    = 8;
	
	// 用户UUID
	public static final int QR_TRADE_USERUUID_POS    = 2;
	public static final int QR_TRADE_USERUUID_LEN    = 16;
	
	// 用户重新生成订单号
	public static final int QR_TRADE_DUP_ORDERNUMBER_POS	= 10;
	public static final int QR_TRADE_DUP_ORDERNUMBER_LEN	= 13;
	
	// 过期时间
	public static final int QR_OVERTIME_POS	    	= 23;
	public static final int QR_OVERTIME_LEN     	= 1;
	
	// 二维码交易类型
	public static final int QR_TRADETYPE_POS        = 24;
	public static final int QR_TRADETYPE_LEN        = 1;

	// body长度
	public static final int QR_BODYLEN_POS  		= 25;
	public static final int QR_BODYLEN_LEN  		= 1;
	
	// tradecode长度
	public static final int QR_TRADECODELEN_POS  	= 26;
	public static final int QR_TRADECODELEN_LEN  	= 1;
	
	// 扩展字段长度
	public static final int QR_FLEXLEN_POS  		= 27;
	public static final int QR_FLEXLEN_LEN  		= 1;
	
	/**
	 * Start of the extension block in the FLEX version; the longitude, latitude and reuse-interval
	 * positions below are absolute offsets inside that block.
	 */
	public static final int QR_FLEXBODY_POS  		= 28;
	
	// 二维码地理坐标经度
	public static final int QR_QRLNG_POS  			= 28;
	public static final int QR_QRLNG_LEN  			= 8;
	
	// 二维码地理坐标纬度
	public static final int QR_QRLAT_POS  			= 36;
	public static final int QR_QRLAT_LEN  			= 8;
	
	// 复用时间间隔
	public static final int QR_REUSEINTERVAL_POS  		= 44;
	public static final int QR_REUSEINTERVAL_LEN  		= 2;
	
	/**
	 * getSignature reads the signature from the last four bytes of the buffer, not from an offset
	 * computed out of the length fields.
	 */
	public static final int QR_SIGNATURE_LEN 	=4;//签名长度
	
	public static final int QR_TRADESUBTYPE_LEN		= 1;
	
	/**
	 * 8 bytes of user ID plus 1 byte of trade type leave the tenth byte zero.
	 */
	public static final int QR_REUSEORDERNUMBER_LEN	= 10;

	// 二维码交易类型
	public static final byte TRADE_TYPE_BUS_CARD             = 0x10;
	public static final byte TRADE_TYPE_BUS_TICKET           = 0x11;
	public static final byte TRADE_TYPE_BUS_MONTH_TICKET     = 0x12;
	public static final byte TRADE_TYPE_BUS_CREDIT_TICKET     = 0x13;
	public static final byte TRADE_TYPE_DZBUS_MONTH_TICKET   = 0x50;
	public static final byte TRADE_TYPE_DZBUS_DAY_TICKET     = 0x51;
	public static final byte TRADE_TYPE_DRIVERSIGNON        = (byte) 0xA0;
	public static final byte TRADE_TYPE_DRIVERSIGNOUT       = (byte) 0xA1;
	public static final byte TRADE_TYPE_SET_BUS              = (byte) 0xA2;
	public static final byte TRADE_TYPE_SIGN                = (byte) 0xA3;
	public static final byte TRADE_TYPE_SET_GLOBAL              = (byte) 0xFC;
	public static final byte TRADE_TYPE_SET_POS             = (byte) 0xFD;
	public static final byte TRADE_TYPE_SET_USE             = (byte) 0xFE;
	public static final byte TRADE_TYPE_PASSTHROUGH          =  (byte) 0xFF;
	
	// 二维码交易类型
	public static final byte[] TRADE_TYPE_LIST     = {0x10, 0x11, 0x12, 0x13, 0x50, 0x51, (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xFE, (byte) 0xFF, (byte) 0xFD, (byte) 0xFC};
	/**
	 * The types for which isNeedApplyPosQRCodeType returns true.
	 */
	public static final byte[] DEVICEQR_TYPE_LIST = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA3, (byte) 0xA2, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC};

	public static final int PRICEMODE_SINGLE = 0;	// 上车下车同价格
	public static final int PRICEMODE_GETON = 1;		// 上车固定价格
	public static final int PRICEMODE_GETOFF = 2;	// 下车固定价格
	public static final String[] TRADE_TYPE_LABEL_LIST = {
		"TRADE_TYPE_BUS_CARD", "TRADE_TYPE_BUS_TICKET", "TRADE_TYPE_BUS_MONTH_TICKET", "TRADE_TYPE_BUS_CREDIT_TICKET", "TRADE_TYPE_DZBUS_MONTH_TICKET", "TRADE_TYPE_DZBUS_DAY_TICKET",
		"TRADE_TYPE_DRIVERSIGNON", "TRADE_TYPE_DRIVERSIGNOUT", "TRADE_TYPE_SET_BUS", "TRADE_TYPE_SIGN", "TRADE_TYPE_SET_USE", "TRADE_TYPE_PASSTHROUGH", "TRADE_TYPE_SET_POS", "TRADE_TYPE_SET_GLOBAL"
	};
	public static final byte[] TRADE_TYPE_DEFAULT_LIST = {0x10, 0x11, (byte) 0xFF};
	
	/**
	 * Equals QR_FLEXLEN_POS, the header size that precedes the body in a FIXED-version code.
	 */
	public static final int MAX_MSG_BYTES_WITHOUT_FLEX_BODY_CODE_SIGN = 27;

	public static final String DEFAULT_HOST = "203.0.113.50";
	public static final int DEFAULT_PORT = 18811;
	public static final String DEFAULT_AREACODE = "120000";
	public static final String DEFAULT_BUSCOMPANY = "00";
	/**
	 * When HexStrUtil.isStringSameChar matches a configured area code or company against this
	 * character, genBusQrcode skips the corresponding check.
	 */
	public static final char IGNORE_SETCHAR = '-';
	public static final String DEFAULT_DEVICEID = "--------";
	public static final String DEFAULT_SUBCOMPANY = "--";
	public static final String DEFAULT_BUSROADTEAM = "------";
	public static final String DEFAULT_DEVICEKEY = "--------";
	//**************************线路信息******************
	public static final String DEFAULT_LINENO = "--------";
	public static final String DEFAULT_BUSNO = "--------";
	public static final String DEFAULT_LINENAME = "";
	public static final String DEFAULT_LINESTART = "";
	public static final String DEFAULT_LINEEND = "";
	public static final String DEFAULT_DRIVERNO = "--------";
	public static final int DEFAULT_PRICEMODE = 0;
	public static final int DEFAULT_MARKEDPRICE = 200;
	
	// 全域使用设置参数
	public static final String DEFAULT_SHAREDSECRET = "YOUR_SHARED_SECRET";

	public static List<Long> usrBlackList = new ArrayList<>();

	// 二维码二进制数据内容
	protected byte[] bytes = null;
	
	// 当前二维码记录的二进制位置.
	protected ByteArrayInputStream bais;
	
	protected int FLEX_POS_BASE = QR_FLEXBODY_POS;
	/**
	 * Both offsets are cached once in the constructor from the header as it was then; getBodyPos
	 * and getCodePos recompute on every call, so later length setters change those results but not
	 * these fields.
	 */
	protected int BODY_POS_BASE = 0;
	protected int CODE_POS_BASE = 0;
	
	/**
	 * Filled by validQR with the UUID from the decoded code block, and written into the output of
	 * getTradeBody, so validQR must succeed first.
	 */
	protected String codeUUID = "";
	
	/**
	 * 初始化交易体
	 * @param buffer
	 */
	public QRCode(byte[] buffer)
	{
		// The array must be assigned before getBodyPos and getCodePos, which read the version and
		// length bytes from it. The stream wraps the same array with its mark at offset 0, so each
		// stream getter calls reset() and then skip(pos) to reach an absolute offset.
		this.bytes = buffer;
		bais = new ByteArrayInputStream(buffer);
		BODY_POS_BASE = getBodyPos();
		CODE_POS_BASE = getCodePos();
	}

	/**
	 * Replaces only the array used by the index-based accessors; the stream built in the
	 * constructor keeps reading the array given there.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * Result is the trimmed 8-byte user region followed by the Base64 of the 13 bytes at offsets
	 * 10–22.
	 */
	public String getTradeOrderNumber()
	{
		byte[] binary = new byte[QR_TRADE_DUP_ORDERNUMBER_LEN];
		
		bais.reset();
		bais.skip(QR_TRADE_DUP_ORDERNUMBER_POS);
		bais.read(binary, 0, QR_TRADE_DUP_ORDERNUMBER_LEN);
		return getUserRegion() + Base64.encode(binary);
	}
	
	// 复用码订单号取用户ID和交易类型
	public String getReuseOrderNumber()
	{
		byte[] binary = new byte[QR_REUSEORDERNUMBER_LEN];
		
		// Bytes 0–7 receive the user ID from offset 10, byte 8 receives the trade type from offset
		// 24, and byte 9 stays zero before encoding.
		bais.reset();
		bais.skip(QR_USERID_POS);
		bais.read(binary, 0, QR_USERID_LEN);
		
		bais.reset();
		bais.skip(QR_TRADETYPE_POS);
		bais.read(binary, QR_USERID_LEN, QR_TRADETYPE_LEN);
		
		return Base64.encode(binary);
	}
	
	public void setVersion(byte version)
	{
		bytes[QR_VERSION_POS] = version;
	}

	public byte getVersion()
	{
		return bytes[QR_VERSION_POS];
	}
	
	public void setFlag(byte flag)
	{
		bytes[QR_FLAG_POS] = flag;
	}

	public byte getFlag()
	{
		return bytes[QR_FLAG_POS];
	}

	/**
	 * Bytes are decoded with the platform default charset and trimmed, so padding spaces at either
	 * end are dropped.
	 */
	public String getUserRegion()
	{
		byte[] data = new byte[QR_TRADE_USERREGION_LEN];
		bais.reset();
		bais.skip(QR_TRADE_USERREGION_POS);
		bais.read(data, 0, QR_TRADE_USERREGION_LEN);
		return new String(data).trim();
	}
	
	public byte[] getUserUUIDBytes()
	{
		byte[] data = new byte[QR_TRADE_USERUUID_LEN];
		bais.reset();
		bais.skip(QR_TRADE_USERUUID_POS);
		bais.read(data, 0, QR_TRADE_USERUUID_LEN);
		return data;
	}
	
	/**
	 * Copies at most 6 bytes; a shorter code leaves the remaining area bytes unchanged.
	 */
	public void setAreaCode(String areaCode)
	{
		byte[] data = areaCode.getBytes();
		System.arraycopy(data, 0, bytes, QR_AREA_POS, Math.min(data.length, QR_AREA_LEN));
	}

	public String getAreaCode()
	{
		byte[] data = new byte[QR_AREA_LEN];

		bais.reset();
		bais.skip(QR_AREA_POS);
		bais.read(data, 0, QR_AREA_LEN);
		return new String(data).trim();
	}

	public void setCompanyNo(String companyNo)
	{
		byte[] data = companyNo.getBytes();
		System.arraycopy(data, 0, bytes, QR_COMPANYNO_POS, Math.min(data.length, QR_COMPANYNO_LEN));
	}
	
	public String getCompanyNo()
	{
		byte[] data = new byte[QR_COMPANYNO_LEN];
		bais.reset();
		bais.skip(QR_COMPANYNO_POS);
		bais.read(data, 0, QR_COMPANYNO_LEN);
		return new String(data).trim();
	}

	/**
	 * Writes 8 bytes at offset 10 through BEByteUtil; getUserID reads the same span back with the
	 * same helper.
	 */
	public void setUserID(long userID)
	{
		BEByteUtil.long2Bytes(userID, bytes, QR_USERID_POS, QR_USERID_LEN);
	}

	public long getUserID()
	{
		return BEByteUtil.bytes2Long(bytes, QR_USERID_POS, QR_USERID_LEN);
	}
	
	/**
	 * Stored in 4 bytes; validQR compares it with the current time counted in 30-second steps.
	 */
	public void setTimestamp(long timestamp)
	{
		BEByteUtil.long2Bytes(timestamp, bytes, QR_TIMESTAMP_POS, QR_TIMESTAMP_LEN);
	}

	public long getTimestamp()
	{
		return BEByteUtil.bytes2Long(bytes, QR_TIMESTAMP_POS, QR_TIMESTAMP_LEN);
	}

	/**
	 * One byte; validQR treats 0 as no expiry and any other value as a tolerance in the same
	 * 30-second steps as the timestamp.
	 */
	public void setOvertime(int overtime)
	{
		BEByteUtil.int2Bytes(overtime, bytes, QR_OVERTIME_POS, QR_OVERTIME_LEN);
	}

	public int getOvertime()
	{
		return BEByteUtil.bytes2Int(bytes, QR_OVERTIME_POS, QR_OVERTIME_LEN);
	}

	public void setPinCode(byte pinCode)
	{
		bytes[QR_PINCODE_POS] = pinCode;
	}
	
	public byte getPinCode()
	{
		return bytes[QR_PINCODE_POS];
	}

	public void setType(byte type)
	{
		bytes[QR_TRADETYPE_POS] = type;
	}

	public byte getType()
	{
		return bytes[QR_TRADETYPE_POS];
	}

	/**
	 * 设定body长度
	 */
	public void setBodyLen(int bodyLen)
	{
		BEByteUtil.int2Bytes(bodyLen, bytes, QR_BODYLEN_POS, QR_BODYLEN_LEN);
	}

	/**
	 * 取得body长度
	 * @return
	 */
	public int getBodyLen()
	{
		return BEByteUtil.oneByte2Int(bytes, QR_BODYLEN_POS);
	}

	/**
	 * 设定扩展字段长度
	 */
	public void setFlexLen(int flexLen)
	{
		BEByteUtil.int2Bytes(flexLen, bytes, QR_FLEXLEN_POS, QR_FLEXLEN_LEN);
	}

	/**
	 * 取得扩展字段长度
	 * @return
	 */
	public int getFlexLen()
	{
		return BEByteUtil.oneByte2Int(bytes, QR_FLEXLEN_POS);
	}
	
	/**
	 * 设定二维码拓展字段
	 * @param body
	 */
	public void setFlexBody(byte[] body)
	{
		System.arraycopy(body, 0, bytes, QR_FLEXBODY_POS, body.length);
	}
	
	/**
	 * 获取二维码拓展字段
	 * @return
	 */
	public byte[] getFlexBody()
	{
		int flexlen = getFlexLen();
		byte[] data = new byte[flexlen];
		System.arraycopy(this.bytes, QR_FLEXBODY_POS, data, 0, flexlen);
		return data;
	}
	
	// ====================二维码拓展字段Begin==========================
	// 经度
	public void setQRLng(double qrlng)
	{ 
		if (QR_VERSION_FLEX == getVersion())
		{
			BEByteUtil.doubleToArray(bytes, QR_QRLNG_POS, qrlng);
		}
	}
	
	/**
	 * Returns 0 unless the version is FLEX and the extension block holds at least 8 bytes (28 + 8
	 * − 28), enough to contain the longitude.
	 */
	public double getQRLng()
	{
		if ((QR_VERSION_FLEX == getVersion()
		&& (getFlexLen() >= (QR_QRLNG_POS + QR_QRLNG_LEN - QR_FLEXBODY_POS)))
		)
		{
			return BEByteUtil.arrayToDouble(bytes, QR_QRLNG_POS);
		}
		return 0;
	}
	
	// 纬度
	public void setQRLat(double qrlat)
	{
		if (QR_VERSION_FLEX == getVersion())
		{
			BEByteUtil.doubleToArray(bytes, QR_QRLAT_POS, qrlat);
		}
	}
	
	/**
	 * Needs an extension block of at least 16 bytes (36 + 8 − 28); otherwise returns 0.
	 */
	public double getQRLat()
	{
		if ((QR_VERSION_FLEX == getVersion()
		&& (getFlexLen() >= (QR_QRLAT_POS + QR_QRLAT_LEN - QR_FLEXBODY_POS)))
		)
		{
			return BEByteUtil.arrayToDouble(bytes, QR_QRLAT_POS);
		}
		return 0;
	}
	
	// 复用时间间隔
	public void setReuseInterval(int len)
	{
		if (QR_VERSION_FLEX == getVersion())
		{
			BEByteUtil.int2Bytes(len, bytes, QR_REUSEINTERVAL_POS, QR_REUSEINTERVAL_LEN);
		}
	}
	
	/**
	 * Needs an extension block of at least 18 bytes (44 + 2 − 28); otherwise returns 0.
	 */
	public int getReuseInterval()
	{
		if ((QR_VERSION_FLEX == getVersion()
			&& getFlexLen() >= (QR_REUSEINTERVAL_POS + QR_REUSEINTERVAL_LEN - QR_FLEXBODY_POS))
			)
		{
			return BEByteUtil.bytes2Int(bytes, QR_REUSEINTERVAL_POS, QR_REUSEINTERVAL_LEN);
		}
		return 0;
	}
	
	// ====================二维码拓展字段End============================
	/**
	 * 设定code的长度
	 */
	public void setCodeLen(int codeLen)
	{
		BEByteUtil.int2Bytes(codeLen, bytes, QR_TRADECODELEN_POS, QR_TRADECODELEN_LEN);
	}

	/**
	 * 获取CODE长度
	 * @return
	 */
	public int getCodeLen()
	{
		return BEByteUtil.oneByte2Int(bytes, QR_TRADECODELEN_POS);
	}
	
	/**
	 * Example: FLEX with extension length 18 gives 28 + 18 = 46; FIXED always gives 27, whatever
	 * byte 27 holds.
	 */
	protected int getBodyPos()
	{
		int bodyPos = 0;
		if (QR_VERSION_FIXED == getVersion())
		{
			// 无扩展字段版本没有扩展长度字节, body紧随其后
			bodyPos = QR_FLEXLEN_POS;
		}
		else
		{
			bodyPos = QR_FLEXBODY_POS + getFlexLen();
		}
		return bodyPos;
	}
	

	/**
	 * 设定业务数据部分数据
	 * @param body
	 */
	public void setBody(byte[] body)
	{
		System.arraycopy(body, 0, bytes, getBodyPos(), body.length);
	}

	/**
	 * 取得业务体数据
	 * @return
	 */
	public byte[] getBody()
	{
		int bodylen = getBodyLen();
		byte[] data = new byte[bodylen];
		System.arraycopy(this.bytes, getBodyPos(), data, 0, bodylen);
		return data;
	}

	/**
	 * 设定加密区的数据
	 */
	public void setCode(int flexLen, int bodyLen, byte[] code)
	{
		int pos = 0;
		if (QR_VERSION_FIXED == getVersion())
		{
			pos = QR_FLEXLEN_POS + bodyLen;
		}
		else
		{
			pos = QR_FLEXBODY_POS + flexLen + bodyLen;
		}
		System.arraycopy(code, 0, bytes, pos, code.length);
	}

	/**
	 * Example: FLEX with extension 18 and body 20 gives 28 + 18 + 20 = 66; FIXED with body 20
	 * gives 27 + 20 = 47.
	 */
	public int getCodePos()
	{
		int pos = 0;
		if (QR_VERSION_FIXED == getVersion())
		{
			pos = QR_FLEXLEN_POS + getBodyLen();
		}
		else
		{
			pos = QR_FLEXBODY_POS + getFlexLen() + getBodyLen();
		}
		return pos;
	}
	
	public byte[] getCode()
	{
		int posCode = getCodePos();
		int codeLen = getCodeLen();
		byte[] code = new byte[codeLen];

		bais.reset();
		bais.skip(posCode);
		bais.read(code, 0, codeLen);
		return code;
	}
	
	/**
	 * The first four bytes of the code block, read through BEByteUtil, are passed to
	 * RSABigIntegerCoder in validQR together with the rest of the block.
	 */
	public long getCodePkSn()
	{
		int posCode = getCodePos();
		return BEByteUtil.bytes2Long(bytes, posCode, 4);
	}
	
	/**
	 * The remaining codeLen − 4 bytes; a code length below 4 makes the array size negative and the
	 * allocation throws.
	 */
	public byte[] getCodePkValue()
	{
		int posCode = getCodePos();
		int codeLen = getCodeLen();
		byte[] pkdata = new byte[codeLen - 4];

		bais.reset();
		bais.skip(posCode + 4);
		bais.read(pkdata, 0, codeLen - 4);
		return pkdata;
	}
	
	/**
	 * 设定验签数字
	 * @param flexLen
	 */
	public void setSign(int flexLen, int bodyLen, int codeLen, int sign)
	{
		int pos = 0;
		if (QR_VERSION_FIXED == getVersion())
		{
			pos = QR_FLEXLEN_POS + bodyLen + codeLen;
		}
		else
		{
			pos = QR_FLEXBODY_POS + flexLen + bodyLen + codeLen;
		}
		BEByteUtil.int2Bytes(sign, bytes, pos, QR_SIGNATURE_LEN);
	}

	public int getSignature()
	{
		return BEByteUtil.bytes2Int(bytes, bytes.length - QR_SIGNATURE_LEN, QR_SIGNATURE_LEN);
	}

	/**
	 * Builds header and body, then codeUUID in place of the code block, then the four signature
	 * bytes. Byte 26 is rewritten to the UUID byte count so the copy describes itself. Example:
	 * body position 46, body 20 and a 32-byte UUID give 46 + 20 + 32 + 4 = 102 bytes, UUID at
	 * 66–97, signature at 98–101.
	 */
	public byte[] getTradeBody()
	{
		byte[] codeUUIDBytes = codeUUID.getBytes(); 
		
		int bodypos = getBodyPos();
		int bodylen = getBodyLen();

		byte[] data = new byte[bodypos + bodylen + codeUUIDBytes.length + (QR_SIGNATURE_LEN)];
		bais.reset();
		bais.read(data, 0, bodypos + bodylen);
		data[QR_TRADECODELEN_POS] = BEByteUtil.int2OneByte(codeUUIDBytes.length);
		
		for (int i = 0; i < codeUUIDBytes.length; i++)
		{
			data[bodypos + bodylen + i] = codeUUIDBytes[i];
		}
		for (int i = 0; i < QR_SIGNATURE_LEN; i++)
		{
			data[bodypos + bodylen + codeUUIDBytes.length + i] = bytes[bytes.length - QR_SIGNATURE_LEN + i];
		}
		return data;
	}

	// 获取参与签名计算的buffer内容
	public byte[] getSignBody(byte[] uuid)
	{
		int bodypos = getBodyPos();
		int bodylen = getBodyLen();

		byte[] data = new byte[bodypos + bodylen + uuid.length + (QR_SIGNATURE_LEN)];
		bais.reset();
		bais.read(data, 0, bodypos + bodylen);
		for (int i = 0; i < uuid.length; i++)
		{
			data[bodypos + bodylen + i] = uuid[i];
		}
		data[data.length - QR_SIGNATURE_LEN] = (byte) 0x5a;
		data[data.length - QR_SIGNATURE_LEN + 1] = (byte) 0x71;
		data[data.length - QR_SIGNATURE_LEN + 2] = (byte) 0x9c;
		data[data.length - QR_SIGNATURE_LEN + 3] = (byte) 0xc7;
		return data;
	}

	/**
	 * 从一段数据中取得交易类型
	 * @param buffer
	 * @return
	 */
	public static byte getTypeFromBuffer(byte[] buffer)
	{
		return buffer[QR_TRADETYPE_POS];
	}

	/**
	 * 根据buffer生成不同的二维码对象
	 * @param buf
	 */
	public static void genBusQrcode(PosResult posresult, byte[] buf)
	{
		if (buf == null || buf.length < QR_FLEXBODY_POS)
		{   // 不是Base64或短于二维码头
			posresult.setResult(PosResult.QRERR_LENGTH);
			return;
		}
		//对buffer的前length-4个byte重新计算
		for (int i = 0; i < (buf.length - QR_SIGNATURE_LEN); i++)
		{
			buf[i] = (byte) (buf[i] ^ (buf[(buf.length - QR_SIGNATURE_LEN) + i % 4]));
		}
		
		QRCode qrcode = new QRCode(buf);
		// 二维码消息体
		byte type;
		byte version = qrcode.getVersion();
		if (!(QR_VERSION_FIXED == version
				|| QR_VERSION_FLEX == version))
		{   // 二维码版本不正确
			posresult.setResult(PosResult.QRERR_VERSION);
			return;
		}
		
		// Total length from the header's length bytes; any truncated or padded buffer fails here.
		int len = qrcode.getLength();
		if (buf.length != len)
		{   // 二维码接收值和文件描述不一致
			posresult.setResult(PosResult.QRERR_LENGTH);
			return;
		}

		IPosManage posManager = SyvadorPosManage.getPosManager();

		type = qrcode.getType();
		if (!GetterUtil.isExist(posManager.getAcceptQRTypes(), type))
		{
			posresult.setResult(PosResult.QRERR_NOSUPPORT);
			return;
		}
		
		String areaCode = posManager.getAreaCode();
		// The match ignores case and is skipped when isStringSameChar matches the configured value
		// against IGNORE_SETCHAR.
		if (!HexStrUtil.isStringSameChar(areaCode, IGNORE_SETCHAR) && !areaCode.equalsIgnoreCase(qrcode.getAreaCode()))
		{
			posresult.setResult(PosResult.QRERR_AREACODE);
			return;
		}

		String entCode = posManager.getBusCompany();
		if (!HexStrUtil.isStringSameChar(entCode, IGNORE_SETCHAR) && !entCode.equalsIgnoreCase(qrcode.getCompanyNo()))
		{
			posresult.setResult(PosResult.QRERR_BUSCOMPANY);
			return;
		}

		QRCode newqr = null;
		// Each trade type checks the body length against its own minimum; SET_USE, PASSTHROUGH and
		// SET_GLOBAL are created with any body length.
		int usebodylen = qrcode.getBodyLen();
		
		// 公汽卡
		if (type == TRADE_TYPE_BUS_CARD)
		{
			if (usebodylen >= QRBusCard.QR_BUSCARD_BODYLEN_MIN)
			{
				newqr = new QRBusCard(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_BUS_TICKET)// 公交普通优惠
		{
			if (usebodylen >= QRSingleTicket.QR_BUSTICKET_BODYLEN_MIN)
			{
				newqr = new QRSingleTicket(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_BUS_MONTH_TICKET)// 公交月票
		{
			if (usebodylen >= QRMonthTicket.QR_BUSMONTHTICKET_BODYLEN_MIN)
			{
				newqr = new QRMonthTicket(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_BUS_CREDIT_TICKET) // 公汽赊销
		{
			if (usebodylen >= QRCreditPayTicket.QR_BUSCREDITTICKET_BODYLEN_MIN)
			{
				newqr = new QRCreditPayTicket(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_DZBUS_MONTH_TICKET)// 定制公交优惠-定制月票
		{
			if (usebodylen >= QRCustomMonthTicket.QR_DZBUSMONTHTICKET_BODYLEN_MIN)
			{
				newqr = new QRCustomMonthTicket(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_DZBUS_DAY_TICKET)// 定制公交优惠-定制时租票
		{
			if (usebodylen >= QRCustomDayTicket.QR_DZBUSDAYTICKET_BODYLEN_MIN)
			{
				newqr = new QRCustomDayTicket(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_DRIVERSIGNON)//司机签到
		{
			if (usebodylen >= QRDriverSignon.QR_DRIVERSIGNON_BODYLEN_MIN)
			{
				newqr = new QRDriverSignon(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_DRIVERSIGNOUT)//司机签退
		{
			if (usebodylen >= QRDriverSignout.QR_DRIVERSIGNOUT_BODYLEN_MIN)
			{
				newqr = new QRDriverSignout(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_SIGN)// 签到
		{
			if (usebodylen >= QRSign.QR_SIGN_BODYLEN_MIN)
			{
				newqr = new QRSign(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_SET_USE)// "用户设定,POS机公司强制设定"
		{
			newqr = new QRUseSet(buf);
			posresult.setQrcode(newqr);
		}
		else if (type == TRADE_TYPE_PASSTHROUGH)// 转发码
		{
			newqr = new QRPassthrough(buf);
			posresult.setQrcode(newqr);
		}
		else if (type == TRADE_TYPE_SET_GLOBAL)// 全局设置码
		{
			newqr = new QRGlobalSetting(buf);
			posresult.setQrcode(newqr);
		}
		else if (type == TRADE_TYPE_SET_BUS)// "线路设定码"
		{
			// Built before the check because the minimum adds the line name, start and end lengths
			// read from the buffer itself; when too short the object is dropped.
			newqr = new QRBusSetting(buf);
			if (usebodylen >= (QRBusSetting.QR_BUSSETTING_BODYLEN_MIN + ((QRBusSetting) newqr).getSettingLineNameLen() + ((QRBusSetting) newqr).getSettingLineStartLen() + ((QRBusSetting) newqr).getSettingLineEndLen()))
			{
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else if (type == TRADE_TYPE_SET_POS)// "POS机设定码"
		{
			if (usebodylen >= QRPosSetting.QR_SETTING_BODYLEN_MIN)
			{
				newqr = new QRPosSetting(buf);
				posresult.setQrcode(newqr);
			}
			else
			{
				posresult.setResult(PosResult.QRERR_LENGTH);
			}
		}
		else
		{
			posresult.setResult(PosResult.QRERR_NOSUPPORT);
		}
	}

	/**
	 * Same type-to-class mapping as genBusQrcode but with no unmasking, header or length checks;
	 * returns null for a type not listed.
	 */
	public static QRCode genQrcodeByType(byte type, byte[] buf)
	{
		QRCode qrcode = null;

		// 公汽卡
		if (type == TRADE_TYPE_BUS_CARD)
		{
			qrcode = new QRBusCard(buf);
		}
		else if (type == TRADE_TYPE_BUS_TICKET)// 公交普通优惠
		{
			qrcode = new QRSingleTicket(buf);
		}
		else if (type == TRADE_TYPE_BUS_MONTH_TICKET)// 公交月票
		{
			qrcode = new QRMonthTicket(buf);
		}
		else if (type == TRADE_TYPE_BUS_CREDIT_TICKET) // 公汽赊销
		{
			qrcode = new QRCreditPayTicket(buf);
		}
		else if (type == TRADE_TYPE_DZBUS_MONTH_TICKET)// 定制公交优惠-定制月票
		{
			qrcode = new QRCustomMonthTicket(buf);
		}
		else if (type == TRADE_TYPE_DZBUS_DAY_TICKET)// 定制公交优惠-定制时租票
		{
			qrcode = new QRCustomDayTicket(buf);
		}
		else if (type == TRADE_TYPE_DRIVERSIGNON)//司机签到
		{
			qrcode = new QRDriverSignon(buf);
		}
		else if (type == TRADE_TYPE_DRIVERSIGNOUT)//司机签退
		{
			qrcode = new QRDriverSignout(buf);
		}
		else if (type == TRADE_TYPE_SIGN)// 签到
		{
			qrcode = new QRSign(buf);
		}
		else if (type == TRADE_TYPE_SET_USE)// "用户设定,POS机公司强制设定"
		{
			qrcode = new QRUseSet(buf);
		}
		else if (type == TRADE_TYPE_PASSTHROUGH)// 转发码
		{
			qrcode = new QRPassthrough(buf);
		}
		else if (type == TRADE_TYPE_SET_GLOBAL)// 全局设置码
		{
			qrcode = new QRGlobalSetting(buf);
		}
		else if (type == TRADE_TYPE_SET_BUS)// "线路设定码"
		{
			qrcode = new QRBusSetting(buf);
		}
		else if (type == TRADE_TYPE_SET_POS)// "POS机设定码"
		{
			qrcode = new QRPosSetting(buf);
		}
		return qrcode;
	}
	
	/**
	 * 判断码的有效性
	 * @return 判断结果0：有效码，非0：失败码
	 */
	public int validQR()
	{
		String rsaMsg = RSABigIntegerCoder.decodeBytes(getCodePkSn(), getCodePkValue());
		if (null == rsaMsg
			|| rsaMsg.isEmpty())
		{   // 解码失败
			Log.i(TAG, "rsa decode error!");
			return PosResult.QRERR_RSA;
		}
		
		// Split on commas; a deadline is checked only when there are exactly two parts, otherwise
		// only the first part, the UUID, is used.
		String[] messages = rsaMsg.split(",");
		String suuid = messages[0];
		if (messages.length == 2)
		{
			String sdeadline = messages[1];
			long deadline = 0L;
			
			try
			{
				deadline = Long.parseLong(sdeadline);
			}
			catch(Exception e)
			{
				Log.i(TAG, "sdeadline error!" + "sdeadline:" + sdeadline);
				return PosResult.QRERR_CODEDEADLINE;
			}
			
			
			// Minutes since the epoch; the deadline must use the same unit, e.g. current 1,000,000
			// against deadline 999,999 fails.
			long timestamp = Calendar.getInstance().getTimeInMillis() / (1000 * 60);
			if (timestamp > deadline)
			{
				Log.i(TAG, "deadline overtime error!" + "deadline:" + deadline + "current:" + timestamp);
				return PosResult.QRERR_CODEDEADLINE;
			}
		}
		
		// 二维码时间判断
		long qrcodetime = getTimestamp();
		int overtime = getOvertime();
		if (0 != overtime)
		{   // 过期时间为0时跳过时间判断
			// Current time in 30-second steps. Example: overtime 4, QR timestamp 100, current 105
			// gives 5 > 4 and fails; current 104 passes.
			long current = System.currentTimeMillis() / 1000 / 30; 
			if (Math.abs(qrcodetime - current) > overtime)
			{   // 二维码过期 
				Log.i(TAG, "qrcodetime overtime error!" + "qrcodetime:" + qrcodetime + "overtime:" + overtime + "current:" + current);
				return PosResult.QRERR_QROVERTIME;
			}
		}
		
		// 签名判断
		int qrsign = getSignature();
		// The TOTP uses the code's own timestamp as its time value, so the signature is tied to
		// creation time rather than scan time.
		int calcsign = OTP.generateTOTP(getSignBody(suuid.getBytes()), qrcodetime);
		if (qrsign != calcsign)
		{   // 数字签名
			Log.i(TAG, "qr overtime error!" + "qrsign:" + qrsign + "calcsign:" + calcsign);
			return PosResult.QRERR_SIGNATURE;
		}
		
		// 一次交易二维码
		codeUUID = suuid;
		return 0;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
	
	// 计算二维码公共Buffer大小
	public static int getQRBufferSize(int version, int flexlen, int bodylen, int codelen)
	{
		int bufflen = 0;
		if (QR_VERSION_FIXED == version)
		{
			bufflen = bodylen + QR_FLEXLEN_POS + codelen + QR_SIGNATURE_LEN;
		}
		else
		{
			bufflen = bodylen + QR_FLEXBODY_POS + flexlen + codelen + QR_SIGNATURE_LEN;
		}
		return bufflen;
	}
	
	/**
	 * Same formula as getQRBufferSize fed from the header bytes; genBusQrcode requires it to equal
	 * the received buffer length.
	 */
	public int getLength()
	{
		int bufflen = 0;
		if (QR_VERSION_FIXED == getVersion())
		{
			bufflen = getBodyLen() + QR_FLEXLEN_POS + getCodeLen() + QR_SIGNATURE_LEN;
		}
		else
		{
			bufflen = getBodyLen() + QR_FLEXBODY_POS + getFlexLen() + getCodeLen() + QR_SIGNATURE_LEN;
		}
		return bufflen;
	}
	
	// 根据deviceID 获到devicekey
	public static String calcDevicekeyByDeviceID(String strDeviceID)
	{
		String devicekey = "";

		byte[] buffer = strDeviceID.getBytes();
		byte[] bufferBefore = new byte[buffer.length + QR_SIGNATURE_LEN];

		for (int i = 0; i < buffer.length; i++)
		{
			bufferBefore[i] = buffer[i];
		}

		bufferBefore[bufferBefore.length - QR_SIGNATURE_LEN] = 0x5a;
		bufferBefore[bufferBefore.length - QR_SIGNATURE_LEN + 1] = 0x71;
		bufferBefore[bufferBefore.length - QR_SIGNATURE_LEN + 2] = (byte) 156;
		bufferBefore[bufferBefore.length - QR_SIGNATURE_LEN + 3] = (byte) 199;

		// 计算数字签名
		long signature = OTP.generateTOTP(bufferBefore, 176896800);

		// 转换为bytes
		byte[] bytes = new byte[4];
		BEByteUtil.long2Bytes(signature, bytes, 0, 4);

		devicekey = HexStrUtil.bytesToHexStr(bytes, 0, 4).toUpperCase();

		return devicekey;
	}
	
	public boolean isAutoRefreshCreate()
	{
		return isAutoRefreshCreateQRCodeType(getFlag());
	}
	
	public boolean isOnlineAuth()
	{
		return isOnlineAuthQRCodeType(getFlag());
	}
	
	public boolean isOnlineCreate()
	{
		return isOnlineCreateQRCodeType(getFlag());
	}
	
	public boolean isOnlineAuthOfflineCreate()
	{
		return isOnlineAuthOfflineCreateQR(getFlag());
	}
	
	public boolean isOnlineAuth2OfflineQR()
	{
		return isOnlineAuth2OfflineQR(getFlag());
	}
	
	// 需要联网才能保证有效性的二维码
	public static boolean isOnlineAuthQRCodeType(byte flag)
	{
		if ((flag & QR_FLAG_OFFLINE_AUTH) == 0)
		{
			return true;
		}
		return false;
	}
	
	// 需要联网才能产生的二维码类型
	public static boolean isOnlineCreateQRCodeType(byte flag)
	{
		if ((flag & QR_FLAG_OFFLINE_CREATE) == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Example: 0x0A (8 + 2) has bit 1 clear and bit 2 set, so true; 0x0B fails because bit 1 is
	 * set.
	 */
	public static boolean isOnlineAuthOfflineCreateQR(byte flag)
	{
		if ((flag & QR_FLAG_OFFLINE_AUTH) == 0
			&& (flag & QR_FLAG_OFFLINE_CREATE) != 0)
		{
			return true;
		}
		return false;
	}
	
	// 需要自动刷新的二维码
	public static boolean isAutoRefreshCreateQRCodeType(byte flag)
	{
		if ((flag & QR_FLAG_AUTOREFRESH_CREATE) != 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Example: 0x08 gives true; 0x09 gives false because bit 1 is set.
	 */
	public static boolean isOnlineAuth2OfflineQR(byte flag)
	{
		if ((flag & QR_FLAG_OFFLINE_AUTH) == 0
			&& (flag & QR_FLAG_ONLINE2OFFLINE) != 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Membership test against the seven device-code types in DEVICEQR_TYPE_LIST.
	 */
	public static boolean isNeedApplyPosQRCodeType(byte qrtype)
	{
		return GetterUtil.isExist(DEVICEQR_TYPE_LIST, qrtype);
	}
}
