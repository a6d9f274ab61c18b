/*
 * Plays the terminal app that hosts the library. onCreate opens the default SharedPreferences and
 * hands the activity to SyvadorPosManage.init, and the lifecycle callbacks pass on to the library.
 * As the IPosDevice, it keeps each device setting in a field: loadFromPrefs fills the fields from
 * preferences with QRCode defaults, and each setter updates the field and then commits it, so a
 * later load sees the same value. Scans go in through scan, and trade outcomes come back through
 * dowithPosRecordReply, which prints them and queues them for the tests.
 */
package com.syvador.buscard.example;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.syvador.buscard.IPosDevice;
import com.syvador.buscard.persistence.PosLocation;
import com.syvador.buscard.persistence.PosRecord;
import com.syvador.buscard.persistence.PosResult;
import com.syvador.buscard.scan.PosManager;
import com.syvador.buscard.scan.SyvadorPosManage;
import com.syvador.buscard.scan.model.QRCode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The library's caller, as a terminal app would be: its device settings live in the default
 * SharedPreferences, and each scanned string goes to SyvadorPosManage.
 */
public class ExampleTerminal extends Activity implements IPosDevice {
	/**
	 * Public so that tests can preset these entries before the activity starts.
	 */
	public static final String KEY_HOST = "example_host";
	public static final String KEY_PORT = "example_port";
	public static final String KEY_LINENO = "example_lineNo";
	public static final String KEY_SUBCOMPANY = "example_subCompany";
	public static final String KEY_BUSROADTEAM = "example_busRoadTeam";
	public static final String KEY_BUSNO = "example_busNo";
	public static final String KEY_DRIVERNO = "example_driverNo";
	public static final String KEY_SIGNTIME = "example_signTime";
	public static final String KEY_PRICEMODE = "example_priceMode";
	public static final String KEY_MARKEDPRICE = "example_markedPrice";

	/** The replies that the library hands back: {record id or -1, result}. */
	public final BlockingQueue<long[]> replies = new LinkedBlockingQueue<>();

	/** Held here: the library keeps the preferences only weakly. */
	private SharedPreferences prefs;
	private String host;
	private int port;
	private String deviceID;
	private String lineNo;
	private String subCompany;
	private String busRoadTeam;
	private String busNo;
	private String driverNo;
	private long signTime;
	private int priceMode;
	private int markedPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before init hands this object over, so a call back into loadFromPrefs or a
		// setter finds it set.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SyvadorPosManage.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SyvadorPosManage.onResume();
	}

	@Override
	protected void onPause() {
		// The tests show the library's onPause also stops iBeacon advertising.
		SyvadorPosManage.onPause();
		super.onPause();
	}

	/** Hands a scanned string to the library; null when it isn't one of ours. */
	public PosResult scan(String scanned) {
		// A string that isn't one of the library's codes gets null here, without reaching
		// onPosScan.
		if (!SyvadorPosManage.isMyQRcode(scanned)) {
			System.out.println("scan: not our QR code");
			return null;
		}
		PosResult result = SyvadorPosManage.onPosScan(scanned);
		System.out.println("scan: " + result.getResult() + " " + PosResult.getResultInfo(result.getResult()));
		return result;
	}

	@Override
	public void loadFromPrefs() {
		SharedPreferences p = prefs;
		// A missing entry falls back to the matching QRCode default.
		host = p.getString(KEY_HOST, QRCode.DEFAULT_HOST);
		port = p.getInt(KEY_PORT, QRCode.DEFAULT_PORT);
		// The device ID is stored under the library's own key rather than an example_ key.
		deviceID = p.getString(PosManager.KEY_POS_DEVICEID, QRCode.DEFAULT_DEVICEID);
		lineNo = p.getString(KEY_LINENO, QRCode.DEFAULT_LINENO);
		subCompany = p.getString(KEY_SUBCOMPANY, QRCode.DEFAULT_SUBCOMPANY);
		busRoadTeam = p.getString(KEY_BUSROADTEAM, QRCode.DEFAULT_BUSROADTEAM);
		busNo = p.getString(KEY_BUSNO, QRCode.DEFAULT_BUSNO);
		driverNo = p.getString(KEY_DRIVERNO, QRCode.DEFAULT_DRIVERNO);
		signTime = p.getLong(KEY_SIGNTIME, 0);
		priceMode = p.getInt(KEY_PRICEMODE, QRCode.DEFAULT_PRICEMODE);
		markedPrice = p.getInt(KEY_MARKEDPRICE, QRCode.DEFAULT_MARKEDPRICE);
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public void setHost(String host) {
		this.host = host;
		// commit writes synchronously, so the value is stored before the setter returns.
		prefs.edit().putString(KEY_HOST, host).commit();
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
		prefs.edit().putInt(KEY_PORT, port).commit();
	}

	@Override
	public String getDeviceID() {
		return deviceID;
	}

	@Override
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
		// Stored under PosManager's key, the same one that loadFromPrefs reads.
		prefs.edit().putString(PosManager.KEY_POS_DEVICEID, deviceID).commit();
	}

	@Override
	public String getLineNo() {
		return lineNo;
	}

	@Override
	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
		prefs.edit().putString(KEY_LINENO, lineNo).commit();
	}

	@Override
	public String getSubCompany() {
		return subCompany;
	}

	@Override
	public void setSubCompany(String subCompany) {
		this.subCompany = subCompany;
		prefs.edit().putString(KEY_SUBCOMPANY, subCompany).commit();
	}

	@Override
	public String getBusRoadTeam() {
		return busRoadTeam;
	}

	@Override
	public void setBusRoadTeam(String busRoadTeam) {
		this.busRoadTeam = busRoadTeam;
		prefs.edit().putString(KEY_BUSROADTEAM, busRoadTeam).commit();
	}

	@Override
	public String getBusNo() {
		return busNo;
	}

	@Override
	public void setBusNo(String busNo) {
		this.busNo = busNo;
		prefs.edit().putString(KEY_BUSNO, busNo).commit();
	}

	@Override
	public String getDriverNo() {
		return driverNo;
	}

	@Override
	public void setDriverNo(String driverNo, long signTime) {
		this.driverNo = driverNo;
		this.signTime = signTime;
		// The driver and sign time go in one commit, so the two stored values always come from the
		// same call.
		prefs.edit().putString(KEY_DRIVERNO, driverNo).putLong(KEY_SIGNTIME, signTime).commit();
	}

	@Override
	public long getSignTime() {
		return signTime;
	}

	@Override
	public int getPriceMode() {
		return priceMode;
	}

	@Override
	public void setPriceMode(int priceMode) {
		this.priceMode = priceMode;
		prefs.edit().putInt(KEY_PRICEMODE, priceMode).commit();
	}

	@Override
	public int getMarkedPrice() {
		return markedPrice;
	}

	@Override
	public void setMarkedPrice(int markedPrice) {
		this.markedPrice = markedPrice;
		prefs.edit().putInt(KEY_MARKEDPRICE, markedPrice).commit();
	}

	@Override
	public PosLocation getPosLocation() {
		// A fixed position; the device has no real location source.
		return new PosLocation(117.2008, 39.0842);
	}

	@Override
	public void dowithPosRecordReply(PosRecord record, int result) {
		// The record may be null, and is printed as "-".
		System.out.println("reply: record " + (record == null ? "-" : record.id + " order " + record.tradeOrderNumber)
				+ " result " + result + " " + PosResult.getResultInfo(result));
		// A null record is queued with id -1. The tests poll this queue and compare the pair {id,
		// result}.
		replies.add(new long[] { record == null ? -1 : record.id, result });
	}
}
