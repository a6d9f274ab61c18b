package com.syvador.buscard.report.util;

public class PosConfigKey {
	
	//本地处理参数
	public final static String healthCheckInterval = "HCI";		//健康检测间隔   client
	/**
	 * These string values, not the field names, are the keys that get matched. Renaming a field is
	 * harmless, but changing a value changes which entry matches.
	 */
	public final static String retransRecordInterval = "RTRI";	//重传间隔   client
	public final static String heartbeatInterval = "HBI";		//心跳间隔
	public final static String synchronizeDataInterval = "SDI";		//数据同步间隔
	public final static String reconnectInterval = "RCI";	//client
	public final static String heartbeatNoresponseout = "HBNO";	//client
	public final static String transactionTimeout = "TTO";	//client
	public final static String onlineAuthTimeout = "OAT";	//client
	public final static String acceptQRTypes = "QRT";	//client
	public final static String posBLEConfig = "BLE";	//client
	
	public final static String posRecordKeepDays = "PRKD";		//流水最大保留天数  client
	/**
	 * The trailing client/server notes mark which side each key is listed for.
	 */
	public final static String posRecordKeepNums = "PRKN";		//流水最大保留条数，超过时删除多余的  client
	public final static String trimPosRecordTimes = "CLRT";	//清除流水的时间  client
	public final static String trimPosRecordNums = "CLRN";	//日常清理的流水条数，超过时，删除旧的流水  client
	public final static String posBlacklistUrl = "BLUR";	//黑名单同步请求的URL  client
	//黑名单更新参数
	public final static String addBlacklist = "ABLU";	//增加黑名单  client
	/**
	 * Per the comment, removing an entry triggers a blacklist resync. A scan can still fail if the
	 * entry remains in the synced list.
	 */
	public final static String decBlacklist = "DBLU";	//减持黑名单，减少后，POS机会进行黑名单同步，如果存在于黑名单中，扫码仍然不通过  client
	public final static String debugSwitch = "DEBUG";	//客户端switch

	
	//需要从配置中传入
	
	public final static String host = "HOST";			//后台地址  server
	/**
	 * Keys below are expected to arrive in the supplied configuration rather than be set locally.
	 */
	public final static String port = "PORT";			//后台端口号  server
	public final static String areaCode= "AREA";	//区域编码	 server
	public final static String companyCode = "COM";	//公司编码   server
	public final static String subCompany = "SCOM";	//子公司或车队   server
	public final static String busRoadTeam = "TEAM";	//车队编码，vip约定用    server
	public final static String deviceID = "DID";	//设备编号，POS机编号	 client
	public final static String deviceKey = "DKEY";	//设备密钥 server
	public final static String priceMode = "PMOD";	//计价模式	 client
	public final static String busNo = "BUS";		//车辆编号	 client
	public final static String lineNo = "LINE";		//线路编号 	 client
	public final static String markedPrice = "PRICE";	//标注（标准）票价 	 client
	public final static String driverNo = "DRIV";	//司机编码 	 client , 刷设备、司机刷卡无效
	public final static String signTime = "SIGN";	//签到时间 	 client ,不一定必须下发
	
		
	
}
