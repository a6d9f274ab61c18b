package com.syvador.buscard;

import com.syvador.buscard.persistence.PosLocation;
import com.syvador.buscard.persistence.PosRecord;

/**
 * The terminal app's device, handed in by the caller of SyvadorPosManage.init.
 */
public interface IPosDevice {
	void loadFromPrefs();

	String getHost();
	void setHost(String host);
	int getPort();
	void setPort(int port);

	String getDeviceID();
	void setDeviceID(String deviceID);
	String getLineNo();
	void setLineNo(String lineNo);
	String getSubCompany();
	void setSubCompany(String subCompany);
	String getBusRoadTeam();
	void setBusRoadTeam(String busRoadTeam);
	String getBusNo();
	void setBusNo(String busNo);

	String getDriverNo();
	/**
	 * @param signTime seconds since the epoch
	 */
	void setDriverNo(String driverNo, long signTime);
	long getSignTime();

	int getPriceMode();
	void setPriceMode(int priceMode);
	int getMarkedPrice();
	void setMarkedPrice(int markedPrice);

	PosLocation getPosLocation();

	/**
	 * Called with the outcome of a scan: result 0 is success, else a PosResult code.
	 */
	void dowithPosRecordReply(PosRecord record, int result);
}
