/*
 * Carries the outcome of handling one scanned QR code at the POS: a numeric result code, the
 * QRCode involved and an optional PosRecord. Callers set these fields, then read isReportSuccess
 * to learn whether a successful transaction also has its record marked. getResultInfo turns a code
 * into a Chinese description with its voice prompt. ACK_ codes run from 0 to 12, and QRERR_ codes
 * start at 10 and are grouped in bands of ten by kind of check.
 */
package com.syvador.buscard.persistence;

import com.syvador.buscard.scan.model.QRCode;

public class PosResult {
	
	/**
	 * Only this value counts as success: isReportSuccess tests for 0 directly, and getResultInfo
	 * checks 0 before any other code.
	 */
	public static final int SUCCESS=0;
	public static final int ACK_FAILURE=1;
	public static final int ACK_ACCOUNT_ILLEGAL=2;
	public static final int ACK_AMOUNT_NOT_ENOUGH=3;
	public static final int ACK_ACCOUNT_LOCKED=4;
	public static final int ACK_TICKET_INVALID=5;
	public static final int ACK_ONLINEAUTH_FAILURE=6;
	public static final int ACK_DEVICE_NOREGEST=7;
	public static final int ACK_POSSERVER_NOREGEST=8;
	public static final int ACK_DEVICE_SIGNERR=9;
	/**
	 * Values 10 to 12 equal QRERR_ILLEGAL, QRERR_VERSION and QRERR_LENGTH, so a result of 10
	 * cannot be told apart from a QR structure error, and getResultInfo describes it with the QR
	 * message.
	 */
	public static final int ACK_ORDER_EMPTY=10;
	public static final int ACK_ORDER_ILLEGAL=11;
	public static final int ACK_TICKET_NOT_EXIST=12;
	
	
	/*二维码常见错误*/
	public static final int QRERR_ILLEGAL = 10;		//二维码结构错误
	public static final int QRERR_VERSION = 11;		//请求头不正确
	public static final int QRERR_LENGTH = 12;		//长度不对
	public static final int QRERR_AREACODE= 13; 	//区域错误
	public static final int QRERR_BUSCOMPANY = 14;	//公司编号错误
	public static final int QRERR_RSA = 15;		//RSA解码失败
	public static final int QRERR_CODEDEADLINE = 16;	//凭证超时，语音报：条码已过期
	public static final int QRERR_DUPLICATE = 17;	//二维码重复使用，语音报：条码已失效
	public static final int QRERR_QROVERTIME = 18;	//二维码超时，语音报：条码已过期
	public static final int QRERR_SIGNATURE= 19;	//签名错误，语音报：条码有误
	public static final int QRERR_TYPE= 20;	//二维码类型错误，语音报：条码有误
	public static final int QRERR_NOSUPPORT= 21;	//不支持的二维码类型错误，语音报：条码有误
	public static final int QRERR_DEVICESIGN = 22;	//设备签名错误	
	/**
	 * Codes 23 to 25, like 7 to 9, 45, 46 and 84, have no branch in getResultInfo and fall through
	 * to the unrecognised-code text.
	 */
	public static final int QRERR_BLACKLIST = 23;	//条码属于黑名单中用户	
	public static final int QRERR_DEVICENOTREADY = 24;	//	POS设备未初始化(数据未送达)	
	public static final int QRERR_JSONERR = 25;	//	二维码JSON错误	
	
	/*二维码解读错误*/
	public static final int QRERR_CARDTYPE=30; 	//不正确的卡类型
	public static final int QRERR_DISCOUNT=31; 	//折扣错误
	
	/*二维码票价错误*/
	public static final int QRERR_TICKETPRICE=40; 	//票价错误
	
	/*二维码月票错误*/
	public static final int QRERR_MONTHTICKETTYPE=45; 	//月票车俩类型错误
	public static final int QRERR_MONTHTICKETTAKEMONTH=46; 	//月票乘坐月份不正确
	
	//定制公交
	/*二维码线路错误*/
	public static final int QRERR_DZBUSLINENO=50; 	//定制公交的线路不符合
	public static final int QRERR_DZBUSTAKEMONTH=51; 	//定制公交的月份不正确
	public static final int QRERR_DZBUSTAKEDAY=52; 	//定制公交的日期错误
	
	//签到错误
	public static final int QRERR_SIGN_STAFFNO=60; 	//签到人员号
	public static final int QRERR_SIGN_TYPE=61; 	//签到类型

	//设置POS机
	public static final int QRERR_SETTINGAREACODE=70; 	//设置POS机的区域编码错误
	public static final int QRERR_SETTINBUSCOMPANY=71; 	//设置POS机的公司编码错误
	public static final int QRERR_SETTINGLINENO=72; 	//设置POS机的线路编码错误
	public static final int QRERR_SETTINGMARKEDPRICE=73; 	//设置POS机的上车价
	public static final int QRERR_SETTINGACCEPTQR=74; 		//设置POS机支持的二维码类型错误
	
	//设置POS机HOST
	public static final int QRERR_SETTINGHOST=80; 		//设置POS机的HOST
	public static final int QRERR_SETTINGPORT=81; 		//设置POS机的PORT
	public static final int QRERR_SETTINGDEVICEID=82; 		//设置POS机的设备编码
	public static final int QRERR_SETTINGPRICEMODE=83; 		//设置POS机的计价格式错误
	
	public static final int QRERR_SETTINGBUSNO=84; 		//设置POS机的车辆编号
	
	
	
	
	
	/**
	 * QR code this result belongs to; the caller sets it and no method here reads it.
	 */
	private QRCode qrcode;
	/**
	 * Transaction record, read only by isReportSuccess, where null counts as already reported.
	 */
	private PosRecord record;
	public PosRecord getRecord() {
		return record;
	}
	public void setRecord(PosRecord record) {
		this.record = record;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public QRCode getQrcode() {
		return qrcode;
	}

	public void setQrcode(QRCode qrcode) {
		this.qrcode = qrcode;
	}

	/**
	 * True only when result is 0 and either no record is attached or the lowest bit of record.flag
	 * is set; for example, result 0 with flag 2 gives false, and result 3 gives false whatever the
	 * record.
	 */
	public boolean isReportSuccess(){
		if(this.result==0){//交易成功，则判断是否已上报成功
			if(this.record==null||(this.record.flag&1)!=0)
				return true;
		}
		return false;
	}

	// 操作结果编码，0：表示成功
	private int result=0;
	/**
	 * Compares result against each constant in turn and returns the first match, so the order of
	 * the chain decides how overlapping values are described; any code not listed gets the
	 * fallback text.
	 */
	public static  String getResultInfo(int result) {
		if(result==0)
			return "交易成功,语音报：刷卡成功.";
		else if(result==PosResult.ACK_FAILURE)
			return "交易失败,具体原因不明。";
		else if(result==PosResult.ACK_ACCOUNT_ILLEGAL)
			return "非法账号";
		else if(result==PosResult.ACK_AMOUNT_NOT_ENOUGH)
			return "余额不足";
		else if(result==PosResult.ACK_ACCOUNT_LOCKED)
			return "账号被锁定";
		else if(result==PosResult.ACK_TICKET_INVALID)
			return "票码无效";
		else if(result==PosResult.ACK_ONLINEAUTH_FAILURE)
			return "在线认证超时";
		else if(result==PosResult.QRERR_ILLEGAL)
			return "二维码结构错误,语音报：条码有误";
		else if(result==PosResult.QRERR_VERSION)
			return "请求头不正确，语音报：条码有误.";
		else if(result==PosResult.QRERR_LENGTH)
			return "长度不对，语音报：条码有误";
		else if(result==PosResult.QRERR_AREACODE)
			return "区域错误，语音报：条码有误.";
		else if(result==PosResult.QRERR_BUSCOMPANY)
			return "公司编号错误，语音报：条码有误.";
		else if(result==PosResult.QRERR_RSA)
			return "RSA解码失败，语音报：条码有误.";
		else if(result==PosResult.QRERR_CODEDEADLINE)
			return "凭证超时，语音报：条码已过期.";
		else if(result==PosResult.QRERR_DUPLICATE)
			return "二维码重复使用，语音报：条码已失效.";
		else if(result==PosResult.QRERR_QROVERTIME)
			return "二维码超时，语音报：条码已过期.";
		else if(result==PosResult.QRERR_SIGNATURE)
			return "签名错误，语音报：条码有误.";
		else if(result==PosResult.QRERR_TYPE)
			return "二维码类型错误，语音报：条码有误.";
		else if(result==PosResult.QRERR_NOSUPPORT)
			return "不支持的二维码类型错误，语音报：条码有误.";
		else if(result==PosResult.QRERR_DEVICESIGN)
			return "设备签名错误，在POS机内部不会出现该错误";
		else if(result==PosResult.QRERR_CARDTYPE)
			return "二维码卡类型错误,语音报：条码有误.";
		else if(result==PosResult.QRERR_DISCOUNT)
			return "二维码折扣错误,语音报：条码有误";
		else if(result==PosResult.QRERR_TICKETPRICE)
			return "票价错误,语音报：条码有误.";
		else if(result==PosResult.QRERR_DZBUSLINENO)
			return "//定制公交的线路不符合,语音报：条码有误.";
		else if(result==PosResult.QRERR_DZBUSTAKEMONTH)
			return "定制公交乘坐月份不对,语音报：条码有误.";
		else if(result==PosResult.QRERR_DZBUSTAKEDAY)
			return "定制公交乘坐日期不对,语音报：条码有误.";
		else if(result==PosResult.QRERR_SIGN_STAFFNO)
			return "签到员工号错误,语音报：条码有误.";
		else if(result==PosResult.QRERR_SIGN_TYPE)
			return "签到类型错误,语音报：条码有误.";
		else if(result==PosResult.QRERR_SETTINGAREACODE)
			return "设置的POS机区域编码格式不对,语音报：条码有误.";
		else if(result==PosResult.QRERR_SETTINBUSCOMPANY)
			return "设置的POS机所属公司编码格式不对,语音报：条码有误";
		else if(result==PosResult.QRERR_SETTINGLINENO)
			return "设置的POS机所属线路格式不对,语音报：条码有误.";
		else if(result==PosResult.QRERR_SETTINGMARKEDPRICE)
			return "设置的价格格式不对,语音报：条码有误.";
		else if(result==PosResult.QRERR_SETTINGACCEPTQR)
			return "设置支持的QR类型错误,语音报：条码有误";
		else if(result==PosResult.QRERR_SETTINGHOST)
			return "设置的POS机HOST格式不对,语音报：条码有误";
		else if(result==PosResult.QRERR_SETTINGPORT)
			return "设置的POS机PORT格式不对,语音报：条码有误";
		else if(result==PosResult.QRERR_SETTINGDEVICEID)
			return "设置的设备编码格式不对,语音报：条码有误.";
		else if(result==PosResult.QRERR_SETTINGPRICEMODE)
			return "设置的设备计价格式不对,语音报：条码有误.";
		
		
		else return "未识别该错误编码";
	}
	
	
	

}
