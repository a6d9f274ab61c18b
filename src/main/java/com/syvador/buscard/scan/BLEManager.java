/*
 * Drives the platform BLE advertiser so that the device is seen as an iBeacon. A single instance,
 * created on the first getInstance call, keeps the Activity for system lookups. setupBLE fetches
 * the Bluetooth adapter. startBLE validates major, minor and the UUID text, then startAdvertise
 * renames the adapter, fetches an advertiser if none is held, and submits settings plus a 23-byte
 * manufacturer payload. The asynchronous outcome arrives in mAdvCallback, which sets or clears the
 * BLE bit in SyvadorPosManage's status. setupBLE, startBLE and stopAdvertise report integer result
 * codes instead of throwing.
 */
package com.syvador.buscard.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Sends the device identity as an iBeacon advertisement. setupBLE must succeed before startBLE can
 * advertise.
 */
public class BLEManager {
    /**
     * iBeacon advertisement packet format (0-indexed bytes)
     * Offset     0  1  2  3  4  5  6  7  8 ... 25
     * Content:  02 15 UU UU UU UU UU.......UU MM mm mm mm PP
     * -------------------------------------------------------
     * string   "02"                                            # layout identifier
     * string   "15"                                            # length of remaining manufacturer data field is 21
     *                                                            bytes or 21
     * <byte>   <U U U U U U U U U U U U U U U U>               # proximityUUID, 16 bytes
     * integer  <M M>                                           # majorVersion, 2 bytes in big-endian order
     * integer  <m m>                                           # minorVersion, 2 bytes in big-endian order
     * <byte>   <P>                                             # measuredPower, 1's complement of the calibrated
     *                                                            Tx Power
     */
	private static final String TJGJ_DEVICENAME = "TJGJYT";
	private static final String TJGJ_UUID = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";
	private static final int TJGJ_MAJOR = 10;
    private static final int TJGJ_MINOR = 7;
	
	private final Activity mActivity;
    
    private static BLEManager instance = null;
    
    /**
     * Set by setupBLE. startAdvertise returns 7 while this is null.
     */
    private BluetoothAdapter mBTAdapter;
    /**
     * Fetched lazily from the adapter and set back to null by stopAdvertise.
     */
    private BluetoothLeAdvertiser mBTAdvertiser;
    
    /**
     * IBeacon
     */
    public final static int RESULT_SUCCESS        = 0;    // 成功
    private final static int RESULT_BLESETUPERROR = 1;  // 检测BLE设置出错
    private final static int RESULT_BLENOTSUPPORT = 2;  // BLE不被支持
    private final static int RESULT_BLENOTENABLE  = 3;  // BLE未处于启用状态
    private final static int RESULT_BLEMAJORERROR = 4;  // 设置major值错误
    private final static int RESULT_BLEMINORERROR = 5;  // 设置minor值错误
    private final static int RESULT_BLEUUIDERROR  = 6;  // 设置uuid错误：uuid为空,或major,minor为0，为无效值
    private final static int RESULT_BLEADAPTERERROR = 7;	// 设置BluetoothAdapter时错误
    private final static int RESULT_BLEADVERTISER_ERROR = 8;  // 设置BluetoothLeAdvertiser时错误
    private final static int RESULT_BLESTARTERROR = 9;  // IBeacon广播启动失败
    private final static int RESULT_BLESTOPERROR = 10;  // IBeacon广播停止失败


    
    /*
     * Singleton
     */
    private BLEManager(Activity activity){
    	mActivity = activity;
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance. The Activity passed on
     * any later call is ignored.
     */
    public static synchronized BLEManager getInstance(Activity activity) {
    	if (instance == null) {
    		instance = new BLEManager(activity);
    	}
    	
    	return instance;
    }
    
    /**
     * iBeacon特征广播
     * 
     * @Param: String UUID : 广播UUID，外设的唯一标志
     * @Param: int major：主身份标示符
     * @Param: int minor：次身份标示符
     */
    private int startAdvertise(String name ,String UUID, int major, int minor){
        // The String parameter named UUID hides the imported UUID class inside this method, which
        // is why the class is written out as java.util.UUID further down.
        if(mBTAdapter == null) {
            return RESULT_BLEADAPTERERROR;
        }
        if(mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser(); // 获取支持BLE Advtiser的设备
        }
        // setName changes the name of the local Bluetooth adapter itself, not only this
        // advertisement.
        mBTAdapter.setName(name);
        
        if(mBTAdvertiser != null) {
        	AdvertiseSettings advSettings = createAdvertiseSettings(false, 0);
        	// A malformed UUID string throws here. startBLE catches that and returns code 9.
        	AdvertiseData advData = createAdvertiseData(
        			java.util.UUID.fromString(UUID),
        			major, 
        			minor,
        			(byte)0xC5
        	);
        	
            // Returning success here only means the request was submitted. Whether advertising
            // actually began is reported later to mAdvCallback.
            mBTAdvertiser.startAdvertising(advSettings, advData, mAdvCallback);
        } else {
        	return RESULT_BLEADVERTISER_ERROR;
        }
        
        return RESULT_SUCCESS;
    }
    
    /**
     * 检测是否支持BLE功能
     * 
     * @Param Context：activity的context
     * 
     */
    private static boolean isBLESupported(Context context) { 
    	return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); 
    }
    
    /**
     *  获取BluetoothManager
     *  
     *  @Param Context：activity的context
     */
    private static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
    
    /**
     * 创建广播设置对象AdvertiseSettings
     *
     */
    private AdvertiseSettings createAdvertiseSettings( boolean connectable, int timeoutMillis ) {
        // Uses low-latency mode and high transmit power. With the timeout of 0 passed by
        // startAdvertise, advertising runs until it is stopped.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode( AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY ); 
        builder.setConnectable( connectable );
        builder.setTimeout( timeoutMillis );  
        builder.setTxPowerLevel( AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);  
        return builder.build();  
    }   
    
    /**
     * 创建广播数据对象
     *
     */
    private AdvertiseData createAdvertiseData( UUID proximityUuid, int major, int minor,  byte txPower ) {
        if( proximityUuid == null ) {
            throw new IllegalArgumentException( "proximitiUuid null" );
        }

        // 23 bytes: 2 header bytes, 16 UUID bytes, 2 for major, 2 for minor and 1 power byte. This
        // matches the 0x15 = 21 bytes declared after the header.
        byte[] bdata = new byte[23];
        ByteBuffer bbuffer = ByteBuffer.wrap( bdata );
        bbuffer.order( ByteOrder.BIG_ENDIAN );
        bbuffer.put( ( byte ) 0x02 ); // Data type: iBeacon
        bbuffer.put( ( byte ) 0x15 ); // Data length
        // The most significant half goes first, so the UUID bytes appear in the same order as in
        // its text form.
        bbuffer.putLong( proximityUuid.getMostSignificantBits() );
        bbuffer.putLong( proximityUuid.getLeastSignificantBits() );
        // The short cast keeps the low 16 bits, so 65535 is written as FF FF. Major 10, for
        // example, becomes 00 0A in big-endian order.
        bbuffer.putShort( ( short ) major );
        bbuffer.putShort( ( short ) minor );
        bbuffer.put( txPower );
        
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // The payload is registered as manufacturer-specific data under company id 0x4C.
        builder.addManufacturerData( 0x4C, bdata );
 
        return builder.build();
    }
    
    /**
     * 广播回调结果
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
    	public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            if(settingsInEffect!=null){
	            Log.d("debug", "onStartSuccess TxPowerLv=" + settingsInEffect.getTxPowerLevel()
	               + " mode=" + settingsInEffect.getMode()
	               + " timeout=" + settingsInEffect.getTimeout());
            } else {
	            Log.d("debug", "onStartSuccess, settingInEffect is null");
            }
            // Records success in the shared POS status, so other code can see that advertising is
            // live.
            SyvadorPosManage.setPosDeviceStatus(SyvadorPosManage.POSSTATUS_BLE, true);
    	};
            
    	public void onStartFailure(int errorCode) {
            Log.d("debug", "onStartFailure errorCode=" + errorCode);
            // A failed start clears the same status bit.
            SyvadorPosManage.setPosDeviceStatus(SyvadorPosManage.POSSTATUS_BLE, false);
        };
    };
        
    /**
     * 初始化BLE设备
     */
    public int setupBLE() {
    	// Returns 2 when the BLE feature is missing, 3 when no adapter is available or Bluetooth
    	// is off, and 1 if any lookup throws. In the disabled case mBTAdapter is still assigned.
    	int result = RESULT_SUCCESS;
    	
    	try {
	        /*
	        '''''检测手持设是否支持BLE功能'''''
	        */
	        if (!isBLESupported(mActivity)) {
	            return RESULT_BLENOTSUPPORT;
	        }
	        
	        BluetoothManager manager = getManager(mActivity);
	        if (manager != null) {
	            mBTAdapter = manager.getAdapter();//获取蓝牙适配器
	        }
	        
	        if((mBTAdapter == null) || !mBTAdapter.isEnabled()){
	        	result = RESULT_BLENOTENABLE;
	        }
    	} catch(Exception e) {
    		return RESULT_BLESETUPERROR;
    	}
 
        return result;
    }

    /**
     * IBeacaon开启广播功能
     * 
     */
    public int startBLE(String devicename, String UUID, int major, int minor) {
    	int result = RESULT_SUCCESS;
    	try {
	        // Calling trim on a null UUID throws, and the catch below turns that into code 9.
	        UUID = UUID.trim();
	        /*
	         * '''''major和minor作为iBeacon的身份标识''''
	         * '''''使用范围在0~65535之间''''
	         */
	        if((major < 0) || (major > 65535)) {
	        	return RESULT_BLEMAJORERROR;
	        }
	        if((minor < 0) || (minor > 65535)) {
	        	return RESULT_BLEMINORERROR;
	        }
	        // Reached only when both values are within 0..65535, so a major of 70000 has already
	        // returned 4. Zero values and an empty UUID are rejected here as code 6.
	        if(TextUtils.isEmpty(UUID) || (major == 0) || (minor == 0)){
	        	return RESULT_BLEUUIDERROR;
	        }
	        
	        // Codes 0, 7 and 8 come back unchanged from startAdvertise.
	        result = startAdvertise(devicename, UUID, major ,minor);

    	}catch(Exception e) {
    		return RESULT_BLESTARTERROR;
    	}
    	
    	return result;
    }
    
    /**
     * 停止广播
     */
    public int stopAdvertise() {
    	try {
    		// The status bit is cleared before anything else, even when no advertiser is held.
    		SyvadorPosManage.setPosDeviceStatus(SyvadorPosManage.POSSTATUS_BLE, false);    		
            if(mBTAdvertiser != null) {
                mBTAdvertiser.stopAdvertising(mAdvCallback);
                // Dropping the advertiser makes the next startAdvertise fetch it again from the
                // adapter.
                mBTAdvertiser = null;
            }
    	} catch(Exception e){
    		return RESULT_BLESTOPERROR;
    	}
    	
    	return RESULT_SUCCESS;
    }

}
