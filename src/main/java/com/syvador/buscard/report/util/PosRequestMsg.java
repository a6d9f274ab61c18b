/*
 * Lays out the 10-byte prefix that outgoing requests put at the start of the data: a 1-byte
 * version at 6, a 1-byte status at 7, a 4-byte time at 8 and a 4-byte signature at 12, so
 * request-specific fields start at 16. Subclasses pass their full data length, prefix included, to
 * the int constructor.
 */
package com.syvador.buscard.report.util;

//	请求消息

public class PosRequestMsg extends PosMsg {
	
	public static final int 			REQUEST_POSVERSION_POS = PosMsg.MSG_DATA_POS;
	public static final int 			REQUEST_POSVERSION_LEN = 1;
	
	public static final int 			REQUEST_POSSTATUS_POS = PosMsg.MSG_DATA_POS + REQUEST_POSVERSION_LEN;
	public static final int 			REQUEST_POSSTATUS_LEN = 1;
	
	public static final int				REQUEST_POSTIME_POS = PosMsg.MSG_DATA_POS + REQUEST_POSVERSION_LEN + REQUEST_POSSTATUS_LEN;
	public static final int				REQUEST_POSTIME_LEN = 4;
	
	public static final int				REQUEST_POSSIGN_POS = PosMsg.MSG_DATA_POS + REQUEST_POSVERSION_LEN + REQUEST_POSSTATUS_LEN + REQUEST_POSTIME_LEN;
	public static final int				REQUEST_POSSIGN_LEN = 4;
	
	/**
	 * 1 + 1 + 4 + 4 = 10 bytes, which subclasses add to their own field sizes.
	 */
	public static final short			REQUEST_TOTAL_BYTES = REQUEST_POSSIGN_LEN + REQUEST_POSTIME_LEN + REQUEST_POSVERSION_LEN + REQUEST_POSSTATUS_LEN;
	
	public static final int 			REQUEST_DATA_POS = PosMsg.MSG_DATA_POS + REQUEST_POSVERSION_LEN + REQUEST_POSSTATUS_LEN + REQUEST_POSTIME_LEN + REQUEST_POSSIGN_LEN;
				
	public PosRequestMsg(int datalen) {
		super(datalen);
	}
	
	public PosRequestMsg(byte[] bytes) {
		super(bytes);
	}
	
	//	设置Pos版本
	public void setPosVer(int ver) {
		BEByteUtil.int2Bytes(ver, this.bytes, REQUEST_POSVERSION_POS, REQUEST_POSVERSION_LEN);	
	}
	
	//	设置Pos状态
	public void setPosStatus(int status) {
		BEByteUtil.int2Bytes(status, this.bytes, REQUEST_POSSTATUS_POS, REQUEST_POSSTATUS_LEN);	
	}
	
	//	设置Pos时间
	public void setPosTime(long time) {
		// The time field holds only 4 bytes of the long.
		BEByteUtil.long2Bytes(time, this.bytes, REQUEST_POSTIME_POS, REQUEST_POSTIME_LEN);	
	}
	
	//	设置Pos时间签名
	public void setPosSign(long sign) {
		BEByteUtil.long2Bytes(sign, this.bytes, REQUEST_POSSIGN_POS, REQUEST_POSSIGN_LEN);	
	}
}
