/*
 * Holds the process-wide POS state in static fields and wires it together at start-up. init loads
 * device and manager settings from the default SharedPreferences, starts the report manager,
 * prepares BLE and restarts the iBeacon from the stored configuration. posDeviceStatus is a
 * bitmask that BLEManager's callbacks update through setPosDeviceStatus. Scanned codes enter
 * through onPosScan, which hands them to the report manager and passes some results to the device.
 * init must run before resetSDK, onPosScan, onPause and onResume, which use the fields it sets
 * without null checks.
 */
package com.syvador.buscard.scan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvador.buscard.IPosDevice;
import com.syvador.buscard.IPosManage;
import com.syvador.buscard.persistence.PosRecord;
import com.syvador.buscard.persistence.PosRecordManager;
import com.syvador.buscard.persistence.PosResult;
import com.syvador.buscard.report.PosReportManager;
import com.syvador.buscard.scan.model.QRCode;
import com.syvador.buscard.scan.util.GetterUtil;

import java.util.UUID;

/**
 * 依赖系统中的BLE、Prefes、内置线程、网络等资源的统一管理	
 */
public class SyvadorPosManage {
	private static IPosManage posManager=null;
	private static IPosDevice posDevice=null;
	
	private static PosReportManager posReportManager=null;
	private static PosRecordManager posRecordManager=null;

	private static BLEManager posBLEManager=null;
	
	public static final String QRHEADER="HZJX";
	
	// Bit, 0: BLE广播; 1:公钥; 2:重要参数存储
	public static final int POSSTATUS_BLE=0x01;
	public static final int POSSTATUS_PUBLICKEY=0x02;
	public static final int POSSTATUS_STORAGE=0x04;
	/**
	 * A new boxed value replaces the old one on each update, so setPosDeviceStatus locks on the
	 * class rather than on this field.
	 */
	private static Integer posDeviceStatus=0;
	
	public static int getPosDeviceStatus(){
		return posDeviceStatus;
	}
	/**
	 * Setting ORs the bit in, and clearing ANDs with its complement. For example, status 0x05 with
	 * the BLE bit cleared becomes 0x05 & ~0x01 = 0x04.
	 */
	public static void setPosDeviceStatus(int posStatusBit, boolean status){
		synchronized(SyvadorPosManage.class){
			if(status){
				posDeviceStatus=(posDeviceStatus|posStatusBit);
			}else{
				posDeviceStatus=(posDeviceStatus&(~posStatusBit));
			}
		}
	}
	/**
	 * Holds the result of setupBLE from init. openIBeacon and closeIBeacon do nothing unless it is
	 * 0.
	 */
	private static int setupBLEResult = BLEManager.RESULT_SUCCESS;
	
	/**
	 * Returns 1 when the Activity does not implement IPosDevice, leaving everything uninitialised,
	 * and 0 after a full init.
	 */
	public static int init(Activity act){
		if(act instanceof IPosDevice){
			init((IPosDevice)act,act);
		} else {
			return 1;
		}	
		return 0;
	}
	
	public static void init(IPosDevice posDevice, Activity context){
		SyvadorPosManage.posDevice=posDevice;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		SyvadorPosManage.posManager=new PosManager(prefs, posDevice);
		// Settings are loaded before the report manager starts, and the BLE config read at the end
		// comes from posManager after its load.
		SyvadorPosManage.posDevice.loadFromPrefs();
		SyvadorPosManage.posManager.loadFromPrefs();
		
		// 启动Pos设备对象
		posReportManager=PosReportManager.getInstance(context);
		posReportManager.startPos();
		posRecordManager=PosRecordManager.getInstance(context);
		
		// 蓝牙iBeacon支持
		posBLEManager = BLEManager.getInstance(context);
		setupBLEResult = posBLEManager.setupBLE();

		// Restarts advertising from the saved config. An empty or malformed config is ignored.
		setIBeacon(SyvadorPosManage.posManager.getBLEConfig());
	}
	
    /**
     * Expects the form device|uuid|major|minor, such as "POS1|<uuid>|10|7". The bar is escaped
     * because split takes a regex. A wrong field count, an empty device, an unparsable UUID, or a
     * major or minor coming back as the -1 fallback all return false without touching BLE or the
     * saved config.
     */
    public static boolean setIBeacon(String bleConfig){
        if(!GetterUtil.isEmpty(bleConfig)){
            String[] strAry=bleConfig.split("\\|");
            if(strAry.length==4){
                String device=strAry[0];
                String uuid=strAry[1];
                int major=GetterUtil.getInteger(strAry[2],-1);
                int minor=GetterUtil.getInteger(strAry[3],-1);
                UUID uuidObj=null;
                try {
                    // A bad UUID string throws here. The exception is swallowed and uuidObj stays
                    // null, which fails the check below.
                    uuidObj = UUID.fromString(uuid);
                } catch (Exception e) {
                }
                if((!GetterUtil.isEmpty(device)) && (uuidObj!=null) && (major!=-1) && (minor!=-1)){
                    // startBLE still applies its own checks and its result code is not examined,
                    // so once the fields parse the config is saved and true is returned.
                    openIBeacon(device,uuid,major,minor);
                    
                    posManager.setBLEConfig(bleConfig);
                    
                    return true;
                }
            }
        }
        
        return false;
    }
	//开始iBeacon广播
	public static void openIBeacon(String device, String uuid, int major, int minor) {
		if((posBLEManager!=null) && (setupBLEResult==BLEManager.RESULT_SUCCESS)){
    		// Stopping first means any running advertisement is replaced by the new one.
    		posBLEManager.stopAdvertise();	// 开始之前先stop
	        posBLEManager.startBLE(device, uuid, major, minor);
		}
	}
	//结束iBeacon广播
	public static void closeIBeacon() {
		if((posBLEManager!=null) && (setupBLEResult==BLEManager.RESULT_SUCCESS)){
			posBLEManager.stopAdvertise();
		}
	}
	
	public static IPosManage getPosManager(){
		return posManager;
	}
	public static IPosDevice getPosDevice(){
		return posDevice;
	}
	
	public static PosReportManager getPosReportManager(){
		return posReportManager;
	}
	
	public static void resetSDK(){
		posDevice.setHost(QRCode.DEFAULT_HOST);
		posDevice.setPort(QRCode.DEFAULT_PORT);
		posManager.setAreaCode(QRCode.DEFAULT_AREACODE);
		posManager.setBusCompany(QRCode.DEFAULT_BUSCOMPANY);
		posDevice.setDeviceID(QRCode.DEFAULT_DEVICEID);
		posDevice.setLineNo(QRCode.DEFAULT_LINENO);
		posDevice.setSubCompany(QRCode.DEFAULT_SUBCOMPANY);
		posDevice.setBusRoadTeam(QRCode.DEFAULT_BUSROADTEAM);
		posManager.setLineName(QRCode.DEFAULT_LINENAME);
		posManager.setLineStart(QRCode.DEFAULT_LINESTART);
		posManager.setLineEnd(QRCode.DEFAULT_LINEEND);
		// The driver number is stored together with the current time in epoch seconds.
		posDevice.setDriverNo(QRCode.DEFAULT_DRIVERNO, System.currentTimeMillis()/1000);
		posDevice.setPriceMode(QRCode.DEFAULT_PRICEMODE);
		posDevice.setMarkedPrice(QRCode.DEFAULT_MARKEDPRICE);
		posManager.setAcceptQRTypes(QRCode.TRADE_TYPE_LIST);//添加默认支持的类型
		posManager.setSharedSecret("SHARED_SECRET_PLACEHOLDER"); 
		posManager.setMaxPublicKeySn(0);	// 公钥随后从服务器重新保存
		
		// Stored records are cleared last, after every setting is back to its default.
		posRecordManager.clearAllPosRecord();
	}
	
	public static PosResult onPosScan(String scaned){
		// Expects the QRHEADER prefix (see isMyQRcode). Its characters are cut off without
		// checking.
		String qrcode=scaned.substring(QRHEADER.length());
		// 扫码后入库、编辑业务数据
		PosResult result=posReportManager.onPosScan(qrcode);
		
		// 基本流程的处理
		PosRecord record=result.getRecord();
		int resultCode=result.getResult();
		// Successful online-authenticated records are not passed to the device here. Failures are
		// passed, even when the record is null.
		if((resultCode!=0) || (record!=null && !record.isOnlineAuth())){	//线下的，需要本地记录，并在有结果时，再回复手机端
			posDevice.dowithPosRecordReply(record,resultCode);
		}
		return result;
	}
	public static void onPause(){
		// onResume does not restart the advertising stopped here.
		posBLEManager.stopAdvertise();
	}
	public static void onResume(){
		posDevice.loadFromPrefs();
		posManager.loadFromPrefs();
	}
	
	public static boolean isMyQRcode(String qrcode){
		// indexOf returning 0 means the text starts with the header. A null code gives false.
		if(qrcode!=null && qrcode.indexOf(QRHEADER)==0){
			return true;
		}
		return false;
	}
}
