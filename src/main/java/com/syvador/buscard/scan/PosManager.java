/*
 * Keeps the bus-card terminal's settings in memory and mirrors them to Android SharedPreferences.
 * Each field has a preference key. loadFromPrefs copies stored values over the in-memory defaults,
 * and each setter updates its field and then commits the matching key at once. Every setter stores
 * its value as a string, numbers and booleans included, so the loader reads each key with
 * getString and converts numbers and booleans through GetterUtil. The terminal ID joins the stored
 * area and company codes with the ID that the IPosDevice reports.
 */
package com.syvador.buscard.scan;

import android.content.SharedPreferences;

import com.syvador.buscard.IPosDevice;
import com.syvador.buscard.IPosManage;
import com.syvador.buscard.scan.model.QRCode;
import com.syvador.buscard.scan.util.GetterUtil;

import java.lang.ref.WeakReference;

public class PosManager implements IPosManage {

    private static final String        TAG = PosManager.class.getSimpleName();

    /**
     * Each key pairs a setter's putString with the matching getString in loadFromPrefs, so
     * renaming a key leaves values stored under the old name unread.
     */
    public static final String KEY_POS_DEVICEID =  "preferences_pos_deviceID";
    public static final String KEY_POS_DEVICEKEY = "preferences_pos_deviceKey";
    public static final String KEY_POS_AREACODE = "preferences_pos_areaCode";
    public static final String KEY_POS_BUSCOMPANY = "preferences_pos_busCompany";
    public static final String KEY_POS_LINENAME = "preferences_pos_lineName";
    public static final String KEY_POS_LINESTART = "preferences_pos_lineStart";
    public static final String KEY_POS_LINEEND = "preferences_pos_lineEnd";
    public static final String KEY_POS_ACCEPTQRTYPES = "preferences_pos_acceptQRTypes";

    public static final String KEY_POS_HEARTBEATINTERVAL = "preferences_pos_heartbeatInterval";

    public static final String KEY_POS_RETRANSRECORDINTERVAL = "preferences_pos_retransrecordInterval";

    public static final String KEY_POS_HEALTHCHECKINTERVAL = "preferences_pos_healthcheckInterval";

    public static final String KEY_POS_SYNCHRONIZEDATA_INTERVAL = "preferences_pos_synchronizeDataInterval";

    public static final String KEY_POS_RECONNECTINTERVAL = "preferences_pos_reconnectInterval";

    public static final String KEY_POS_HEARTBEATNORESPONSEOUT = "preferences_pos_heartbeatNoresponseout";

    public static final String KEY_POS_TRANSACTIONTIMEOUT = "preferences_pos_transactionTimeout";

    public static final String KEY_POS_POSRECORDKEEPDAYS = "preferences_pos_posRecordKeepDays";

    public static final String KEY_POS_POSRECORDKEEPNUMS = "preferences_pos_posRecordKeepNums";

    public static final String KEY_POS_BLACKLISTURL = "preferences_pos_posBlacklistUrl";

    public static final String KEY_POS_ONLINEAUTHTIMEOUT = "preferences_pos_onlineAuthTimeout";

    public static final String KEY_POS_VERSION ="preferences_pos_version";

    public static final String KEY_POS_SHAREDSECRET = "preferences_pos_sharedSecret";

    public static final String KEY_POS_MAXPKSN = "preferences_pos_maxpksn";

    public static final String KEY_POS_USRBLACKLISTSN = "preferences_pos_usrblacklistsn";

    public static final String KEY_POS_POSCONFIGSN = "preferences_pos_posconfigsn";

    public static final String KEY_POS_BLECONFIG = "preferences_pos_posbleconfig";

    public static final String KEY_POS_DEBUG = "preferences_pos_debug";

    /**
     * These initial values act as defaults: loadFromPrefs passes the current value as the
     * fallback, so a key that was never written leaves them in place.
     */
    private String areaCode="120000";
    private String busCompany="00";
    private String deviceKey="--------";
    private String lineName="";
    private String lineStart="";
    private String lineEnd="";
    /**
     * Stays null until loadFromPrefs reaches its accept-types step or a setter assigns it; that
     * step never leaves it null, falling back to QRCode.TRADE_TYPE_LIST.
     */
    private byte[] acceptQRTypes=null;

    private int healthcheckInterval=10;        //签到时间间隔（/秒）
    private int retransRecordInterval = 60;    //重传交易记录业

    private int heartbeatInterval=60;

    private int synchronizeDataInterval=0;        //同步数据时间间隔
    private int reconnectInterval=18;            //重连时间间隔
    private int heartbeatNoresponseout=6;        //心跳无响应次数
    private int transactionTimeout=10;            //超时重发时间
    private int onlineAuthTimeout=5;            //联机鉴权交易超时

    private int posRecordKeepDays=90;            //刷卡交易记录最多保留天数
    private int posRecordKeepNums=100000;        //刷卡交易记录最多数量

    private String blacklistUrl="";

    private int version=1;

    /**
     * Sequence numbers held as long, start at 0, and are stored as decimal strings; loadFromPrefs
     * parses them back with GetterUtil.getLong.
     */
    private long maxPkSn=0;
    private long usrBlackListSn=0;
    private long posConfigSn=0;
    private String posBLEConfig=null;

    private String sharedSecret = "SHARED_SECRET_PLACEHOLDER";

    private boolean debug=false;

    /**
     * Supplies the device ID that getPosID appends; getPosID calls it directly, so it must be
     * non-null by then.
     */
    private IPosDevice posDevice = null;
    /**
     * Held weakly, so get() returns null once nothing else keeps the SharedPreferences strongly
     * reachable; every read and write in this class goes through get().
     */
    private WeakReference<SharedPreferences> prefs;

    /**
     * Only stores references; nothing is read from preferences until loadFromPrefs is called, so
     * getters return the field initializers until then.
     */
    public PosManager(SharedPreferences prefs, IPosDevice posDevice) {
        this.prefs = new WeakReference<SharedPreferences>(prefs);
        this.posDevice = posDevice;
    }

    @Override
    public void loadFromPrefs() {

        // Any exception, such as a null from prefs.get() or a ClassCastException from getString on
        // a key stored with a non-string type, lands in the empty catch. Fields updated before the
        // failing step keep their new values and later ones keep their old values.
        try {
            // Each read uses the current value as its default, so a missing key leaves the field
            // unchanged.
            deviceKey = prefs.get().getString(KEY_POS_DEVICEKEY, getDeviceKey());
            String acceptqrtypes_str = prefs.get().getString(KEY_POS_ACCEPTQRTYPES, null);
            // Null and empty both mean no stored list. setAcceptQRTypes writes an empty string for
            // a null or zero-length array, so a cleared list reloads as QRCode.TRADE_TYPE_LIST
            // rather than as empty.
            if( acceptqrtypes_str != null && acceptqrtypes_str.length() != 0 ) {
                byte[] types = GetterUtil.trans2AcceptQRTypes(acceptqrtypes_str);
                // A null result from GetterUtil.trans2AcceptQRTypes also selects the full
                // QRCode.TRADE_TYPE_LIST.
                if( types == null ) {
                    acceptQRTypes = QRCode.TRADE_TYPE_LIST;
                } else {
                    acceptQRTypes = types;
                }
            } else {
                acceptQRTypes = QRCode.TRADE_TYPE_LIST;
            }

            areaCode = prefs.get().getString(KEY_POS_AREACODE, getAreaCode());

            busCompany = prefs.get().getString(KEY_POS_BUSCOMPANY, getBusCompany());

            lineName = prefs.get().getString(KEY_POS_LINENAME, getLineName());

            lineStart = prefs.get().getString(KEY_POS_LINESTART, getLineStart());

            lineEnd = prefs.get().getString(KEY_POS_LINEEND, getLineEnd());

            posBLEConfig = prefs.get().getString(KEY_POS_BLECONFIG, getBLEConfig());

            // Numbers are stored as text, so the default is String.valueOf the current value, and
            // GetterUtil.getInteger converts the string with the current field value as its second
            // argument.
            heartbeatInterval = GetterUtil.getInteger(prefs.get().getString(KEY_POS_HEARTBEATINTERVAL, String.valueOf(getHeartbeatInterval())), heartbeatInterval);

            healthcheckInterval = GetterUtil.getInteger(prefs.get().getString(KEY_POS_HEALTHCHECKINTERVAL, String.valueOf(getHealthCheckInterval())), healthcheckInterval);

            retransRecordInterval = GetterUtil.getInteger(prefs.get().getString(KEY_POS_RETRANSRECORDINTERVAL, String.valueOf(getRetransRecordInterval())), retransRecordInterval);

            synchronizeDataInterval = GetterUtil.getInteger(prefs.get().getString(KEY_POS_SYNCHRONIZEDATA_INTERVAL, String.valueOf(getSynchronizeDataInterval())), synchronizeDataInterval);

            reconnectInterval = GetterUtil.getInteger( prefs.get().getString(KEY_POS_RECONNECTINTERVAL, String.valueOf(getReconnectInterval())), reconnectInterval);

            heartbeatNoresponseout =	GetterUtil.getInteger(prefs.get().getString(KEY_POS_HEARTBEATNORESPONSEOUT, String.valueOf(getHeartbeatNoresponseout())), heartbeatNoresponseout);

            transactionTimeout = GetterUtil.getInteger(prefs.get().getString(KEY_POS_TRANSACTIONTIMEOUT, String.valueOf(getTransactionTimeout())), transactionTimeout);

            onlineAuthTimeout = GetterUtil.getInteger(prefs.get().getString(KEY_POS_ONLINEAUTHTIMEOUT, String.valueOf(getOnlineAuthTimeout())), onlineAuthTimeout);

            posRecordKeepDays = GetterUtil.getInteger(prefs.get().getString(KEY_POS_POSRECORDKEEPDAYS, String.valueOf(getPosRecordKeepDays())), posRecordKeepDays);

            posRecordKeepNums = GetterUtil.getInteger(prefs.get().getString(KEY_POS_POSRECORDKEEPNUMS, String.valueOf(getPosRecordKeepNums())), posRecordKeepNums);

            // Unlike the other string reads, the default here is the field itself rather than its
            // getter; the two give the same value.
            blacklistUrl = prefs.get().getString(KEY_POS_BLACKLISTURL, blacklistUrl);

            version =  GetterUtil.getInteger(prefs.get().getString(KEY_POS_VERSION, String.valueOf(getVersion())) ,version);

            maxPkSn = GetterUtil.getLong(prefs.get().getString(KEY_POS_MAXPKSN, String.valueOf(getMaxPublicKeySn())) ,maxPkSn);

            usrBlackListSn = GetterUtil.getLong(prefs.get().getString(KEY_POS_USRBLACKLISTSN, String.valueOf(getUsrBlackListSn())) ,usrBlackListSn);

            posConfigSn = GetterUtil.getLong(prefs.get().getString(KEY_POS_POSCONFIGSN, String.valueOf(getPosConfigSn())) ,posConfigSn);

            // The default comes from getSharedSecret(), so an empty or null field falls back to
            // the built-in value. If the key holds an empty string, the field becomes empty, but
            // getSharedSecret still returns the built-in value.
            sharedSecret = prefs.get().getString(KEY_POS_SHAREDSECRET, getSharedSecret());

            // setDebug stores String.valueOf(boolean), which is "true" or "false", and that string
            // is what this line parses back.
            debug = GetterUtil.getBoolean(prefs.get().getString(KEY_POS_DEBUG, String.valueOf(getDebug())) ,debug);
        } catch (Exception e) {

        }
    }

    @Override
    public String getBusCompany() {
        return busCompany;
    }

    @Override
    public void setBusCompany(String busCompany) {
        this.busCompany = busCompany;
        // The field changes first, then commit() writes synchronously on the calling thread; every
        // setter below follows this field-then-commit order.
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_BUSCOMPANY, busCompany);
        editor.commit();
    }

    @Override
    public String getPosID() {
        // Plain concatenation with no separator. With the defaults "120000" and "00" and a device
        // ID of "1234", the result is "120000001234", so changing the area or company code changes
        // the ID.
        return areaCode + busCompany + posDevice.getDeviceID();
    }

    @Override
    public byte[] getAcceptQRTypes() {
        return acceptQRTypes;
    }

    @Override
    public void setAcceptQRTypes(byte[] acceptQRTypes) {
        // Keeps the caller's array reference itself, not a copy, while the stored form is a
        // decimal string.
        this.acceptQRTypes = acceptQRTypes;
        String acceptqrtypes_str = "";
        if( acceptQRTypes != null ){
            for(int i=0; i< acceptQRTypes.length; i++){
                // Builds a comma-separated list of signed byte values: {1, 2, 3} becomes "1,2,3",
                // and a byte of 0xFF is written as "-1".
                acceptqrtypes_str += ((i==0)?"":",") + String.valueOf(acceptQRTypes[i]);
            }
        }
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_ACCEPTQRTYPES, acceptqrtypes_str);
        editor.commit();
    }

    @Override
    public String getDeviceKey() {
        return deviceKey;
    }

    @Override
    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_DEVICEKEY, deviceKey);
        editor.commit();
    }

    @Override
    public String getLineName() {
        return lineName;
    }

    @Override
    public void setLineName(String lineName) {
        this.lineName = lineName;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_LINENAME, lineName);
        editor.commit();
    }

    @Override
    public String getLineStart() {
        return lineStart;
    }

    @Override
    public void setLineStart(String lineStart) {
        this.lineStart = lineStart;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_LINESTART, lineStart);
        editor.commit();
    }

    @Override
    public String getLineEnd() {
        return this.lineEnd;
    }

    @Override
    public void setLineEnd(String lineEnd) {
        this.lineEnd = lineEnd;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_LINEEND, lineEnd);
        editor.commit();
    }

    @Override
    public String getAreaCode() {
        return areaCode;
    }

    @Override
    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_AREACODE, areaCode);
        editor.commit();
    }

    @Override
    public long getHeartbeatIntervalMs() {
        // Converts seconds to milliseconds: the default of 60 gives 60000.
        return heartbeatInterval*1000;
    }

    @Override
    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    @Override
    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
        SharedPreferences.Editor editor = prefs.get().edit();
        // Numeric settings are written as decimal strings so loadFromPrefs can read them with
        // getString.
        editor.putString(KEY_POS_HEARTBEATINTERVAL, String.valueOf(heartbeatInterval));
        editor.commit();
    }

    @Override
    public int getHealthCheckInterval() {
        return healthcheckInterval;
    }

    @Override
    public long getHealthCheckIntervalMs() {
        // Same seconds-to-milliseconds conversion: the default of 10 gives 10000.
        return healthcheckInterval*1000;
    }

    @Override
    public void setHealthCheckInterval(int healthCheckInterval) {
        this.healthcheckInterval = healthCheckInterval;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_HEALTHCHECKINTERVAL, String.valueOf(healthCheckInterval));
        editor.commit();
    }

    @Override
    public int getRetransRecordInterval() {
        return retransRecordInterval;
    }

    @Override
    public long getRetransRecordIntervalMs() {
        // The default of 60 seconds gives 60000 milliseconds.
        return retransRecordInterval*1000;
    }

    @Override
    public void setRetransRecordInterval(int retransRecordInterval) {
        this.retransRecordInterval = retransRecordInterval;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_RETRANSRECORDINTERVAL, String.valueOf(retransRecordInterval));
        editor.commit();
    }

    @Override
    public int getSynchronizeDataInterval() {
        return synchronizeDataInterval;
    }

    @Override
    public void setSynchronizeDataInterval(int synchronizeDataInterval) {
        this.synchronizeDataInterval = synchronizeDataInterval;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_SYNCHRONIZEDATA_INTERVAL, String.valueOf(synchronizeDataInterval));
        editor.commit();
    }

    @Override
    public int getReconnectInterval() {
        return this.reconnectInterval;
    }

    @Override
    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_RECONNECTINTERVAL, String.valueOf(reconnectInterval));
        editor.commit();
    }

    @Override
    public int getHeartbeatNoresponseout() {
        return this.heartbeatNoresponseout;
    }

    @Override
    public void setHeartbeatNoresponseout(int heartbeatNoresponseout) {
        this.heartbeatNoresponseout = heartbeatNoresponseout;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_HEARTBEATNORESPONSEOUT, String.valueOf(heartbeatNoresponseout));
        editor.commit();
    }

    @Override
    public int getTransactionTimeout() {
        return this.transactionTimeout;
    }

    @Override
    public void setTransactionTimeout(int transactionTimeout) {
        this.transactionTimeout = transactionTimeout;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_TRANSACTIONTIMEOUT, String.valueOf(transactionTimeout));
        editor.commit();
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_VERSION, String.valueOf(version));
        editor.commit();
    }

    @Override
    public long getMaxPublicKeySn() {
        return maxPkSn;
    }

    @Override
    public void setMaxPublicKeySn(long sn) {
        this.maxPkSn = sn;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_MAXPKSN, String.valueOf(sn));
        editor.commit();
    }

    @Override
    public long getUsrBlackListSn() {
        return usrBlackListSn;
    }

    @Override
    public void setUsrBlackListSn(long sn) {
        this.usrBlackListSn = sn;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_USRBLACKLISTSN, String.valueOf(sn));
        editor.commit();
    }

    @Override
    public long getPosConfigSn() {
        return posConfigSn;
    }

    @Override
    public void setPosConfigSn(long sn) {
        this.posConfigSn = sn;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_POSCONFIGSN, String.valueOf(sn));
        editor.commit();
    }

    @Override
    public String getBLEConfig() {
        return posBLEConfig;
    }

    @Override
    public void setBLEConfig(String bleconfig) {
        this.posBLEConfig = bleconfig;
        SharedPreferences.Editor editor = prefs.get().edit();
        // Passing null to putString removes the key, so after a reload the field keeps whatever
        // value it held before loadFromPrefs ran, which is null for a fresh instance.
        editor.putString(KEY_POS_BLECONFIG, bleconfig);
        editor.commit();
    }

    @Override
    public String getSharedSecret() {
        // Null and empty both count as unset; otherwise the field is returned as it is.
        if( sharedSecret != null && sharedSecret.length() != 0 ){
            return sharedSecret;
        }
        // fall back to the built-in default without storing it
        return "SHARED_SECRET_PLACEHOLDER";
    }

    @Override
    public void setSharedSecret(String secret) {
        // Stores exactly what is given, an empty string included. Only the getter applies the
        // fallback, so an empty secret persists across reloads while getSharedSecret keeps
        // returning the default.
        this.sharedSecret = secret;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_SHAREDSECRET, secret);
        editor.commit();
    }

    @Override
    public boolean getDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_DEBUG, String.valueOf(debug));
        editor.commit();
    }

    @Override
    public int getOnlineAuthTimeout() {
        return this.onlineAuthTimeout;
    }

    @Override
    public void setOnlineAuthTimeout(int onlineAuthTimeout) {
        this.onlineAuthTimeout = onlineAuthTimeout;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_ONLINEAUTHTIMEOUT, String.valueOf(onlineAuthTimeout));
        editor.commit();
    }

    @Override
    public int getPosRecordKeepDays() {
        return this.posRecordKeepDays;
    }

    @Override
    public void setPosRecordKeepDays(int days) {
        this.posRecordKeepDays = days;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_POSRECORDKEEPDAYS, String.valueOf(days));
        editor.commit();
    }

    @Override
    public int getPosRecordKeepNums() {
        return this.posRecordKeepNums;
    }

    @Override
    public void setPosRecordKeepNums(int nums) {
        this.posRecordKeepNums = nums;
        SharedPreferences.Editor editor = prefs.get().edit();
        editor.putString(KEY_POS_POSRECORDKEEPNUMS, String.valueOf(nums));
        editor.commit();
    }

    @Override
    public String getBlacklistUrl() {
        return blacklistUrl;
    }

    @Override
    public void setBlacklistUrl(String blacklistUrl) {
        this.blacklistUrl = blacklistUrl;
        SharedPreferences.Editor editor = prefs.get().edit();
        // As with the other string setters, a null URL removes the key rather than storing null,
        // so a later loadFromPrefs keeps the field's current value.
        editor.putString(KEY_POS_BLACKLISTURL, blacklistUrl);
        editor.commit();
    }

}
