/*
 * Checks a scanned bus QR code and applies settings from it to the POS terminal. posScan runs the
 * Base64-decoded bytes through QRCode.genBusQrcode, QRCode.validQR, the user blacklist and then
 * one check for each concrete QRCode subtype, stopping at the first failure. It returns the parsed
 * code, or null with the error code left in the PosResult. The apply methods take codes of the
 * matching subtypes and push their values into the IPosDevice and IPosManage objects that
 * SyvadorPosManage returns. The apply methods repeat none of posScan's range checks.
 */
package com.syvador.buscard.scan;

import android.util.Log;

import com.syvador.buscard.IPosDevice;
import com.syvador.buscard.IPosManage;
import com.syvador.buscard.persistence.PosResult;
import com.syvador.buscard.report.util.BEByteUtil;
import com.syvador.buscard.scan.algorithm.Base64;
import com.syvador.buscard.scan.model.QRBusCard;
import com.syvador.buscard.scan.model.QRBusSetting;
import com.syvador.buscard.scan.model.QRCode;
import com.syvador.buscard.scan.model.QRCreditPayTicket;
import com.syvador.buscard.scan.model.QRCustomDayTicket;
import com.syvador.buscard.scan.model.QRCustomMonthTicket;
import com.syvador.buscard.scan.model.QRDriverSignon;
import com.syvador.buscard.scan.model.QRDriverSignout;
import com.syvador.buscard.scan.model.QRGlobalSetting;
import com.syvador.buscard.scan.model.QRMonthTicket;
import com.syvador.buscard.scan.model.QRPassthrough;
import com.syvador.buscard.scan.model.QRPosSetting;
import com.syvador.buscard.scan.model.QRSign;
import com.syvador.buscard.scan.model.QRSingleTicket;
import com.syvador.buscard.scan.model.QRUseSet;
import com.syvador.buscard.scan.util.FinderUtil;
import com.syvador.buscard.scan.util.GetterUtil;
import com.syvador.buscard.scan.util.HexStrUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Process-wide singleton with no fields of its own; all device and management state is read or
 * written through SyvadorPosManage.
 */
public class PosScanManager {
	private static final String TAG = "PosReportManager";
	private static PosScanManager instance = null;

	private PosScanManager() {}

	/**
	 * Lazily creates the single instance; the method is synchronized so two threads calling it at
	 * once cannot each build one.
	 */
	public static synchronized PosScanManager getInstance() {
		if (instance == null) {
			instance = new PosScanManager();
		}
		return instance;
	}

	/**
	 * Delegates to SyvadorPosManage on every call instead of caching, so callers see whatever
	 * manager it currently returns.
	 */
	public IPosManage getSyvadorPosManage() {
		return SyvadorPosManage.getPosManager();
	}
	
	public IPosDevice getSyvadorPosDevice() {
		return SyvadorPosManage.getPosDevice();
	}


	/**
	 * Returns the same QRCode object that posresult holds, or null; on null, posresult.getResult()
	 * carries the QRERR code of the first failed check. On success the result stays at the 0 that
	 * genBusQrcode produced, because later steps only set it on failure.
	 */
	public QRCode posScan(PosResult posresult, String qrCodeHexStr) {
		// The incoming text is passed through Base64.decode, and genBusQrcode reports both its
		// status and the parsed object through posresult rather than by return value.
		QRCode.genBusQrcode(posresult, Base64.decode(qrCodeHexStr));
		if (posresult.getResult() != 0) {
			Log.i(TAG, "qr genBusQrcode failure[二维码结构体不正确], qrcode=" + qrCodeHexStr);
			return null;
		}
		
		QRCode qrcode = posresult.getQrcode();

		// Structural validation comes first, so the subtype checks below can rely on the fields it
		// has checked.
		int iResult = qrcode.validQR();
		if (iResult != 0) {
			posresult.setResult(iResult);
			Log.i(TAG, "qr validQR failure[二维码数据不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
			return null;
		}
		
		long userID = qrcode.getUserID();
		// 若乘车码对应的用户已被加入黑名单, 则不允许二维码消费
		int blackIndex = FinderUtil.binarySearch(QRCode.usrBlackList, userID);
		if (blackIndex >= 0) {
			posresult.setResult(PosResult.QRERR_BLACKLIST);
			Log.i(TAG, "qr validQR failure[二维码对应的用户已被加入黑名单], result=" + iResult + "qrcode=" + qrCodeHexStr);
			return null;
		}

		if (qrcode instanceof QRBusCard) {
			QRBusCard card = (QRBusCard) qrcode;

			byte cardType = card.getCardType();
			// Both bounds are inclusive; a type equal to CARD_TYPE_MIN or CARD_TYPE_MAX is
			// accepted.
			if (cardType<QRBusCard.CARD_TYPE_MIN || cardType>QRBusCard.CARD_TYPE_MAX) {
				posresult.setResult(PosResult.QRERR_CARDTYPE);
				Log.i(TAG, "qr validQR failure[二维码数据不正确], result=30" + "qrcode=" + qrCodeHexStr);
				return null;
			}
			// A negative discount is reported with the same QRERR_CARDTYPE code as an out-of-range
			// card type.
			if (card.getDiscount() < 0) {
				posresult.setResult(PosResult.QRERR_CARDTYPE);
				Log.i(TAG, "qr validQR failure[二维码数据不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}

		} else if (qrcode instanceof QRSingleTicket) {
			long ticketPrice = ((QRSingleTicket) qrcode).getTicketPrice();
			long markedPrice = getSyvadorPosDevice().getMarkedPrice();
			// The ticket must cover at least the fare currently set on the device; a ticket price
			// equal to the marked price passes.
			if (ticketPrice < markedPrice) {
				posresult.setResult(PosResult.QRERR_TICKETPRICE);
				Log.i(TAG, "qr validQR failure[二维码数据不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
			
		} else if (qrcode instanceof QRMonthTicket) {
			QRMonthTicket monthTicket = (QRMonthTicket) qrcode;
			
			byte ticketType = monthTicket.getTicketType();
			
			if (ticketType < QRMonthTicket.BUSMONTHTICKET_TYPE_MIN || ticketType > QRMonthTicket.BUSMONTHTICKET_TYPE_MAX) {
				posresult.setResult(PosResult.QRERR_MONTHTICKETTYPE);
				Log.i(TAG, "qr validQR failure[二维码数据不正确], result=30" + "qrcode=" + qrCodeHexStr);
				return null;
			}

			// The time zone is fixed to UTC+8, so the month check does not depend on the
			// terminal's own zone setting.
			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT+08:00"));	// 东8区时间
			int year = now.get(GregorianCalendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1; month 3 is then padded to "03" so the
			// string is always year followed by two month digits.
			int month = now.get(GregorianCalendar.MONTH) + 1;
			String strTime = String.valueOf(year)+(month<10?"0":"") + String.valueOf(month);

			byte[] timeInt = HexStrUtil.str2Bcd(strTime);	// 十六进制表示
			// The yyyyMM digits go through HexStrUtil.str2Bcd and at most the first four bytes are
			// read as an int; the ticket's take month must equal that int exactly.
			if (BEByteUtil.bytes2Int(timeInt, 0, Math.min(timeInt.length, 4)) != monthTicket.getTakeMonth()) {
				posresult.setResult(PosResult.QRERR_MONTHTICKETTAKEMONTH);
				Log.i(TAG, "qr validQR failure[公交月票乘坐月份不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}

		} else if (qrcode instanceof QRCustomMonthTicket) {
			QRCustomMonthTicket customMonthTicket = (QRCustomMonthTicket) qrcode;

			String takeLine = customMonthTicket.getTakeLine();
			// The device's line number must match the ticket's line, ignoring case.
			if (!getSyvadorPosDevice().getLineNo().equalsIgnoreCase(takeLine)) {
				posresult.setResult(PosResult.QRERR_DZBUSLINENO);
				Log.i(TAG, "qr validQR failure[定制公交乘坐线路不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}

			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT+08:00"));	// 东8区时间
			int year = now.get(GregorianCalendar.YEAR);
			int month = now.get(GregorianCalendar.MONTH) + 1;
			String strTime = String.valueOf(year)+(month<10?"0":"")+String.valueOf(month);

			byte[] timeInt = HexStrUtil.str2Bcd(strTime);	// 十六进制表示
			if (BEByteUtil.bytes2Int(timeInt, 0, Math.min(timeInt.length, 4)) != customMonthTicket.getTakeMonth()) {
				posresult.setResult(PosResult.QRERR_DZBUSTAKEMONTH);
				Log.i(TAG, "qr validQR failure[定制公交乘坐月份不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}

			// 每一位对应当月的一天
			int takeday = customMonthTicket.getTakeDays();
			// takeDays is a bitmask where bit (day-1) stands for that day of the month; on day 5
			// the mask is 1 << 4 = 0x10, and a zero result rejects the ticket.
			int day = now.get(GregorianCalendar.DAY_OF_MONTH);
			takeday = takeday & (1 << (day-1));
			if (takeday==0) {
				posresult.setResult(PosResult.QRERR_DZBUSTAKEDAY);
				Log.i(TAG, "qr validQR failure[定制公交乘坐日期不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
		} else if (qrcode instanceof QRCustomDayTicket) {
			QRCustomDayTicket customDayTicket = (QRCustomDayTicket) qrcode;

			String takeLine = customDayTicket.getTakeLine();
			if (!getSyvadorPosDevice().getLineNo().equalsIgnoreCase(takeLine)) {
				posresult.setResult(PosResult.QRERR_DZBUSLINENO);
				Log.i(TAG, "qr validQR failure[定制公交乘坐线路不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}

			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT+08:00"));	// 东8区时间
			int year = now.get(GregorianCalendar.YEAR);
			int month = now.get(GregorianCalendar.MONTH) + 1;
			int day = now.get(GregorianCalendar.DAY_OF_MONTH);
			// Day tickets compare a full yyyyMMdd string, padded like the month, against
			// getTakeDay in the same str2Bcd and four-byte form as the monthly checks.
			String strTime = String.valueOf(year) + (month<10?"0":"") + String.valueOf(month) + (day<10?"0":"") + String.valueOf(day);

			byte[] timeInt = HexStrUtil.str2Bcd(strTime);	// 十六进制表示
			if (BEByteUtil.bytes2Int(timeInt, 0, Math.min(timeInt.length, 4)) != customDayTicket.getTakeDay()) {
				posresult.setResult(PosResult.QRERR_DZBUSTAKEDAY);
				Log.i(TAG, "qr validQR failure[定制公交乘坐时间不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
		} else if (qrcode instanceof QRBusSetting) {
			QRBusSetting busSetting = (QRBusSetting) qrcode;

			int settingFlag = busSetting.getSettingFlag();

			// Each flag bit selects one field to check, so a code may carry any combination;
			// fields whose bit is clear are ignored.
			if ((settingFlag & QRBusSetting.QR_SETTING_FLAG_PRICE) != 0) {	// 设置票价
				int amount = busSetting.getSettingMarkedPrice();			// 设置参数值
				if (amount < 0) {
					posresult.setResult(PosResult.QRERR_SETTINGMARKEDPRICE);
					Log.i(TAG, "qr validQR failure[设置的价格不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
			if ((settingFlag & QRBusSetting.QR_SETTING_FLAG_LINENO) != 0) {	// 设置线路编号
				String buslineno = busSetting.getSettingBuslineNo();	// 设置参数值
				// The line number may be at most 8 characters; unlike several POS setting fields
				// below, a run of '-' gets no exemption here.
				if (buslineno.length() > 8) {
					posresult.setResult(PosResult.QRERR_SETTINGLINENO);
					Log.i(TAG, "qr validQR failure[设置的线路 编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
		} else if (qrcode instanceof QRGlobalSetting) {
		
			QRGlobalSetting globalSetting = (QRGlobalSetting) qrcode;

			JSONObject json = globalSetting.getJSON();
			// A global setting is rejected only when its JSON body is missing; its contents are
			// not checked here.
			if (json == null) {
				posresult.setResult(PosResult.QRERR_JSONERR);
				Log.i(TAG, "qr validQR failure[设置的线路 编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
		} else if (qrcode instanceof QRPosSetting) {
			QRPosSetting posSetting = (QRPosSetting) qrcode;

			int settingFlag = posSetting.getSettingFlag();
			boolean isValid;
			String strIP="";

			// Any exception while reading or verifying the host counts as an invalid address, not
			// as a crash.
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_HOST) != 0) {	// 设置主机地址
				try {
					strIP = posSetting.getSettingHost();
					isValid = GetterUtil.verifyIPStr(strIP);
				} catch (Exception e) { isValid = false; }

				if (!isValid) {
					posresult.setResult(PosResult.QRERR_SETTINGHOST);
					Log.i(TAG, "qr validQR failure[设置的IP地址不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_PORT) != 0) {	// 设置端口
				String strPort = posSetting.getSettingPortStr();
				// When isStringSameChar(strPort, '-', 2) holds, the port is treated as unset and
				// its range is not checked; otherwise a negative port is rejected.
				boolean bNull = HexStrUtil.isStringSameChar(strPort, '-', 2);
				if (!bNull) {
					int port = posSetting.getSettingPort();
					if (port < 0) {
						posresult.setResult(PosResult.QRERR_SETTINGPORT);
						Log.i(TAG, "qr validQR failure[设置的公交公司编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
						return null;
					}
				}
			}
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_AREACODE) != 0) {	// 设置地区编号
				String areacode = posSetting.getSettingAreaCode();
				// An area code made only of '-' passes; any other value must be exactly 6
				// characters.
				if (!HexStrUtil.isStringSameChar(areacode, '-') && (areacode.length() != 6)) {
					posresult.setResult(PosResult.QRERR_SETTINGAREACODE);
					Log.i(TAG, "qr validQR failure[设置的地区编号长度不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_COMPANY) != 0) {	// 设置公交公司编号
				String buscompany = posSetting.getSettingBuscompany();
				// A bus company made only of '-' passes; any other value must be exactly 2
				// characters.
				if (!HexStrUtil.isStringSameChar(buscompany, '-') && (buscompany.length() != 2)) {
					posresult.setResult(PosResult.QRERR_SETTINBUSCOMPANY);
					Log.i(TAG, "qr validQR failure[设置的公交公司编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_DEVICEID) != 0) {	// 设置设备编号
				String deviceID = posSetting.getSettingDeviceID();
				// Device ID and bus number follow the same rule: all '-' passes, otherwise at most
				// 8 characters.
				if (!HexStrUtil.isStringSameChar(deviceID, '-') && deviceID.length() > 8) {
					posresult.setResult(PosResult.QRERR_SETTINGDEVICEID);
					Log.i(TAG, "qr validQR failure[设置的设备编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_PRICEMODE) != 0) {	// 设置计价模式
				int modeIndex = posSetting.getSettingPriceMode();
				// Only the three QRCode.PRICEMODE_* values are accepted as a price mode.
				if ((modeIndex!=QRCode.PRICEMODE_SINGLE) && (modeIndex!=QRCode.PRICEMODE_GETON) && (modeIndex!=QRCode.PRICEMODE_GETOFF)) {
					posresult.setResult(PosResult.QRERR_SETTINGPRICEMODE);
					Log.i(TAG, "qr validQR failure[设置的设备计价模式设置不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
			if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_BUSNO) != 0) {	// 设置车辆编号
				String busNo = posSetting.getSettingBusNo();
				if (!HexStrUtil.isStringSameChar(busNo, '-') && busNo.length() > 8) {
					posresult.setResult(PosResult.QRERR_SETTINGBUSNO);
					Log.i(TAG, "qr validQR failure[设置的车辆编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
		} else if (qrcode instanceof QRDriverSignon) {
			byte[] body = qrcode.getBody();
			String strDriver = null;
			try {
				// The body bytes are decoded with the platform default charset; the sign-on and
				// sign-off branches each reject a body that decodes to an empty string.
				strDriver = new String(body);
			} catch (Exception e) {	strDriver=null;	}
			
			if (strDriver == null || strDriver.length()==0) {
				posresult.setResult(PosResult.QRERR_SIGN_STAFFNO);
				Log.i(TAG, "qr validQR failure[设置的司机编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
		} else if (qrcode instanceof QRDriverSignout) {
			byte[] body = qrcode.getBody();
			String strDriver = null;
			try {
				strDriver = new String(body);
			} catch (Exception e) {	strDriver=null;	}
			
			if (strDriver == null || strDriver.length()==0) {
				posresult.setResult(PosResult.QRERR_SIGN_STAFFNO);
				Log.i(TAG, "qr validQR failure[设置的司机编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
		} else if (qrcode instanceof QRSign) {
			QRSign qrSign = (QRSign) qrcode;

			String staffNo = qrSign.getStaffNo();
			if (staffNo == null || staffNo.length() == 0) {
				posresult.setResult(PosResult.QRERR_SIGN_STAFFNO);
				Log.i(TAG, "qr validQR failure[签到的员工编号不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}

			// Only sign types up to SIGN_SIGNOFF pass; applyDriverSign handles only SIGN_SIGNON
			// and SIGN_SIGNOFF.
			if (qrSign.getSignType() > QRSign.SIGN_SIGNOFF) {
				posresult.setResult(PosResult.QRERR_SIGN_TYPE);
				Log.i(TAG, "qr validQR failure[签到类型不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
				return null;
			}
		} else if (qrcode instanceof QRUseSet) {
			byte[] body = qrcode.getBody();
			int i;
			
			// Each body byte must be a known trade type from QRCode.TRADE_TYPE_LIST; an empty body
			// runs no iterations and is accepted.
			for(i=0; i<body.length; i++) {
				if (!GetterUtil.isExist(QRCode.TRADE_TYPE_LIST, body[i])) {
					posresult.setResult(PosResult.QRERR_SETTINGACCEPTQR);
					Log.i(TAG, "qr validQR failure[设置的可接收的二维码类型不正确], result=" + iResult + "qrcode=" + qrCodeHexStr);
					return null;
				}
			}
		} else if (qrcode instanceof QRPassthrough) {

		} else if (qrcode instanceof QRCreditPayTicket) {

		} else {
			// Passthrough and credit-pay codes fall through the empty branches above without extra
			// checks; any subtype not listed is rejected here.
			posresult.setResult(PosResult.QRERR_TYPE);
			Log.i(TAG, "qr validQR failure[无法处理的二维码类型], result=" + iResult + "qrcode=" + qrCodeHexStr);
			return null;
		}
		
		return qrcode;
	}

	/**
	 * Stores the trimmed body text as the driver number, with the sign-on time in whole seconds
	 * since the epoch.
	 */
	public void applyDriverSignon(QRCode qr)
	{
		String strDriver=null;
		byte[] body = qr.getBody();
		try {
			strDriver = new String(body).trim();
		} catch (Exception e) { strDriver=null; }
		
		getSyvadorPosDevice().setDriverNo(strDriver, System.currentTimeMillis()/1000);		
	}
	
	/**
	 * Signing off resets the driver to QRCode.DEFAULT_DRIVERNO rather than clearing it; the body
	 * of the code is not read.
	 */
	public void applyDriverSignoff(QRCode qr)
	{
		getSyvadorPosDevice().setDriverNo(QRCode.DEFAULT_DRIVERNO, System.currentTimeMillis()/1000);
	}
	
	/**
	 * Codes for staff roles other than driver are ignored, as are sign types other than sign-on
	 * and sign-off.
	 */
	public void applyDriverSign(QRSign qr)
	{
		// 仅处理司机角色
		if (qr.getStaffRole()!=QRSign.SIGN_ROLE_DRIVER) return;
		
		byte signType = qr.getSignType();

		if (signType==QRSign.SIGN_SIGNON) {
			//scanIn
			String staffNo = qr.getStaffNo();
			getSyvadorPosDevice().setDriverNo(staffNo, System.currentTimeMillis()/1000);
		} else if (signType==QRSign.SIGN_SIGNOFF) {
			//scanOut
			getSyvadorPosDevice().setDriverNo(QRCode.DEFAULT_DRIVERNO, System.currentTimeMillis()/1000);
		}
		
	}
	
	public void applyUseSetting(QRCode qr)
	{
		// The raw body bytes become the accepted QR type list, which is the list posScan checked
		// against TRADE_TYPE_LIST.
		getSyvadorPosManage().setAcceptQRTypes(qr.getBody());
	}
	
	/**
	 * Applies only the fields whose flag bit is set; fields with a clear bit keep their current
	 * device values.
	 */
	public void applyBusSetting(QRBusSetting qrbs)
	{
		int settingFlag = qrbs.getSettingFlag();
		
		// The price is stored without a '-' check; posScan rejects only negative amounts.
		if ((settingFlag&QRBusSetting.QR_SETTING_FLAG_PRICE)!=0) {
			int markedPrice = qrbs.getSettingMarkedPrice();
			getSyvadorPosDevice().setMarkedPrice(markedPrice);
		}

		if ((settingFlag&QRBusSetting.QR_SETTING_FLAG_LINENO)!=0) {
			String busLineNo = qrbs.getSettingBuslineNo();
			if (!HexStrUtil.isStringSameChar(busLineNo, '-'))
				getSyvadorPosDevice().setLineNo(busLineNo);
		}
		
		if ((settingFlag&QRBusSetting.QR_SETTING_FLAG_LINENAME)!=0) {
			String lineName;
			// A length of zero clears the line name to an empty string, while text made only of
			// '-' leaves the current name unchanged; line start and end below follow the same
			// rule.
			if (qrbs.getSettingLineNameLen()!=0) {
				lineName = qrbs.getSettingLineName();
				if (!HexStrUtil.isStringSameChar(lineName, '-'))
					getSyvadorPosManage().setLineName(lineName);
			} else
				getSyvadorPosManage().setLineName("");
		}

		if ((settingFlag&QRBusSetting.QR_SETTING_FLAG_LINESTART)!=0) {
			String lineStart;
			if ( qrbs.getSettingLineStartLen()!=0 ) {
				lineStart = qrbs.getSettingLineStart();
				if (!HexStrUtil.isStringSameChar(lineStart, '-'))
					getSyvadorPosManage().setLineStart(lineStart);
			} else
				getSyvadorPosManage().setLineStart("");
		}

		if ((settingFlag&QRBusSetting.QR_SETTING_FLAG_LINEEND)!=0) {
			String lineEnd;
			if ( qrbs.getSettingLineEndLen() != 0 ) {
				lineEnd = qrbs.getSettingLineEnd();
				if (!HexStrUtil.isStringSameChar(lineEnd, '-'))
					getSyvadorPosManage().setLineEnd(lineEnd);
			} else
				getSyvadorPosManage().setLineEnd("");
		}
	}

	/**
	 * Applies each flagged POS field; for the text fields, a value made only of '-' means "keep
	 * current" and is skipped.
	 */
	public void applyQRPosSetting(QRPosSetting qrbs) {
		int settingFlag = qrbs.getSettingFlag();

		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_HOST) != 0) {
			String host = qrbs.getSettingHost();
			if (!HexStrUtil.isStringSameChar(host, '-'))
				getSyvadorPosDevice().setHost(host);
		}

		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_PORT) != 0) {

			// The port is written whenever its flag is set, including the case that posScan passed
			// as unset because the port text was all '-'.
			int port = qrbs.getSettingPort();
			getSyvadorPosDevice().setPort(port);
		}


		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_AREACODE) != 0) {
			String areaCode = qrbs.getSettingAreaCode();
			if (!HexStrUtil.isStringSameChar(areaCode, '-'))
				getSyvadorPosManage().setAreaCode(areaCode);
		}

		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_COMPANY) != 0) {
			String busCompany = qrbs.getSettingBuscompany();
			if (!HexStrUtil.isStringSameChar(busCompany, '-'))
				getSyvadorPosManage().setBusCompany(busCompany);
		}

		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_DEVICEID) != 0) {
			String deviceID = qrbs.getSettingDeviceID();
			if (!HexStrUtil.isStringSameChar(deviceID, '-'))
				getSyvadorPosDevice().setDeviceID(deviceID);
		}

		// The price mode index is stored as given; posScan limited it to the three PRICEMODE_*
		// values.
		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_PRICEMODE) != 0) {
			int priceModeIndex = qrbs.getSettingPriceMode();
			getSyvadorPosDevice().setPriceMode(priceModeIndex);
		}

		if ((settingFlag & QRPosSetting.QR_SETTING_FLAG_BUSNO) != 0) {
			String busNo = qrbs.getSettingBusNo();
			if (!HexStrUtil.isStringSameChar(busNo, '-'))
				getSyvadorPosDevice().setBusNo(busNo);
		}
	}
}
