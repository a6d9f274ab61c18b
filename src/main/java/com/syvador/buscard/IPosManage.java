/*
 * Declares the settings that the library keeps for itself, apart from the device fields of
 * IPosDevice: line details, accepted code types, intervals and keys from the server,
 * record-keeping limits and the serial numbers of what was last fetched, with loadFromPrefs
 * reloading them from storage.
 */
package com.syvador.buscard;

/**
 * The POS settings that the library keeps, implemented by scan.PosManager.
 */
public interface IPosManage {
	void loadFromPrefs();
	String getBusCompany();
	void setBusCompany(String busCompany);
	String getPosID();
	/**
	 * GetterUtil's helpers store this list as comma-separated signed bytes, so 0xFD is kept as -3.
	 */
	byte[] getAcceptQRTypes();
	void setAcceptQRTypes(byte[] acceptQRTypes);
	String getDeviceKey();
	void setDeviceKey(String deviceKey);
	String getLineName();
	void setLineName(String lineName);
	String getLineStart();
	void setLineStart(String lineStart);
	String getLineEnd();
	void setLineEnd(String lineEnd);
	String getAreaCode();
	void setAreaCode(String areaCode);
	/**
	 * Several intervals have two getters: the plain one returns the setting as stored, and the Ms
	 * one returns the same interval in milliseconds.
	 */
	long getHeartbeatIntervalMs();
	int getHeartbeatInterval();
	void setHeartbeatInterval(int heartbeatInterval);
	int getHealthCheckInterval();
	long getHealthCheckIntervalMs();
	void setHealthCheckInterval(int healthCheckInterval);
	int getRetransRecordInterval();
	long getRetransRecordIntervalMs();
	void setRetransRecordInterval(int retransRecordInterval);
	int getSynchronizeDataInterval();
	void setSynchronizeDataInterval(int synchronizeDataInterval);
	int getReconnectInterval();
	void setReconnectInterval(int reconnectInterval);
	int getHeartbeatNoresponseout();
	void setHeartbeatNoresponseout(int heartbeatNoresponseout);
	int getTransactionTimeout();
	void setTransactionTimeout(int transactionTimeout);
	int getVersion();
	void setVersion(int version);
	/**
	 * In the tests these three serials end at the server's highest public key serial (30),
	 * blacklist version (3) and config version (7).
	 */
	long getMaxPublicKeySn();
	void setMaxPublicKeySn(long sn);
	long getUsrBlackListSn();
	void setUsrBlackListSn(long sn);
	long getPosConfigSn();
	void setPosConfigSn(long sn);
	String getBLEConfig();
	void setBLEConfig(String bleconfig);
	/**
	 * In the tests the secret ends up as one ';'-separated entry per saved public key.
	 */
	String getSharedSecret();
	void setSharedSecret(String secret);
	boolean getDebug();
	void setDebug(boolean debug);
	int getOnlineAuthTimeout();
	void setOnlineAuthTimeout(int onlineAuthTimeout);
	int getPosRecordKeepDays();
	void setPosRecordKeepDays(int days);
	int getPosRecordKeepNums();
	void setPosRecordKeepNums(int nums);
	String getBlacklistUrl();
	void setBlacklistUrl(String blacklistUrl);
}
