package com.syvador.buscard.persistence;

import com.syvador.buscard.scan.model.QRCode;

/**
 * One stored trade. status: 1 owed to the server, 0 done, 2 online trade being rolled back (sent
 * again without its body), -1 rolled back or refused.
 */
public class PosRecord {
	public long id;
	public String areaCode;
	public String busCompany;
	public String subCompany;
	public String busRoadTeam;
	public String deviceID;
	public String lineNo;
	public String busNo;
	public String dirverNo;
	public long signTime;
	public int priceMode;
	public int markedPrice;
	public double posLng;
	public double posLat;
	public long timestamp;
	public String tradeOrderNumber;
	public String reuseOrderNumber;
	public byte flag;
	public int type;
	public byte subType;
	public byte discount;
	public byte[] trbody;
	public int signature;
	public int status;

	public boolean isOnlineAuth() {
		return QRCode.isOnlineAuthQRCodeType(flag);
	}

	public boolean isOnlineAuth2Offline() {
		return QRCode.isOnlineAuth2OfflineQR(flag);
	}
}
