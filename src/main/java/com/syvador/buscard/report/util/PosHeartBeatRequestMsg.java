/*
 * Builds a 50-byte heartbeat request: the framing header, the 10-byte request prefix from
 * PosRequestMsg, then a 16-byte terminal ID at offset 16 and two 8-byte doubles for longitude at
 * 32 and latitude at 40. The constructor fixes the size and command, and callers fill the fields
 * with the setters before sending getBytes().
 */
package com.syvador.buscard.report.util;

public class PosHeartBeatRequestMsg extends PosRequestMsg {
	public static final int				HBRM_POSID_POS = PosRequestMsg.REQUEST_DATA_POS;
	public static final int				HBRM_POSID_LEN = 16;
	
	public static final int				HBRM_POSLNG_POS = PosRequestMsg.REQUEST_DATA_POS + HBRM_POSID_LEN;
	public static final int				HBRM_POSLNG_LEN = 8;
	
	public static final int				HBRM_POSLAT_POS = PosRequestMsg.REQUEST_DATA_POS + HBRM_POSID_LEN + HBRM_POSLNG_LEN;
	public static final int				HBRM_POSLAT_LEN = 8;
			
	/**
	 * 8 + 8 + 16 + 10 = 42 data bytes.
	 */
	public static final short			MAX_HBRM_BYTES = HBRM_POSLAT_LEN + HBRM_POSLNG_LEN + HBRM_POSID_LEN + PosRequestMsg.REQUEST_TOTAL_BYTES;
			
	//	创建消息
	public PosHeartBeatRequestMsg() {
		super(MAX_HBRM_BYTES);
		setCmd(PosMsg.CMD_HEARTBEAT);
	}

	//	设置Posid
    public void setPosid(String posid) {
    	byte temp[] = posid.getBytes();
    	// IDs longer than 16 bytes are cut off, and shorter ones leave the remaining bytes of the
    	// fresh buffer at zero.
    	System.arraycopy(temp, 0, this.bytes, HBRM_POSID_POS, Math.min(temp.length, HBRM_POSID_LEN));
    }
		
	//	设置经度
	public void setPosLng(double lng) {
		BEByteUtil.doubleToArray(this.bytes, HBRM_POSLNG_POS, lng);
	}
	
	//	设置纬度
	public void setPosLat(double lat) {
		BEByteUtil.doubleToArray(this.bytes, HBRM_POSLAT_POS, lat);
	}
	
	public int getMsgLength() {
		return MAX_HBRM_BYTES + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}
}
