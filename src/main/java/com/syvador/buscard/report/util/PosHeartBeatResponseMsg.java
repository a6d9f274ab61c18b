/*
 * Parses a 24-byte heartbeat reply, which PosMsg.genMessage builds only when the data length is
 * exactly 16: an 8-byte terminal ID at offset 6, then a 4-byte blacklist version at 14 and a
 * 4-byte public key order at 18. The ID is read through a stream over the packet, the numbers
 * through BEByteUtil.
 */
package com.syvador.buscard.report.util;

import java.io.ByteArrayInputStream;

//	心跳应答消息

public class PosHeartBeatResponseMsg extends PosMsg {
	public static final int				HBRM_POSID_POS = PosMsg.MSG_DATA_POS;
	public static final int				HBRM_POSID_LEN = 8;
	
	public static final int				HBRM_BLACKLIST_VER_POS = PosMsg.MSG_DATA_POS + HBRM_POSID_LEN;
	public static final int				HBRM_BLACKLIST_VER_LEN = 4;
	
	public static final int				HBRM_PUBLICKEY_ORDER_POS = PosMsg.MSG_DATA_POS + HBRM_POSID_LEN + HBRM_BLACKLIST_VER_LEN;
	public static final int				HBRM_PUBLICKEY_ORDER_LEN = 4;
	
	/**
	 * Data length genMessage requires for the heartbeat command: 4 + 4 + 8 = 16.
	 */
	public static final short			MAX_HBRM_BYTES = HBRM_PUBLICKEY_ORDER_LEN + HBRM_BLACKLIST_VER_LEN + HBRM_POSID_LEN;
			
	private ByteArrayInputStream	bais;
	
	//	创建消息
	public PosHeartBeatResponseMsg(byte[] bytes) {
		super(bytes);
		this.bais = new ByteArrayInputStream(this.bytes);
	}

	//	判断是否是有效的心跳应答
	public static boolean verify(byte[] bytes) {
		return true;
	}
	
	public String toString() {
		return new StringBuilder().append("PosID:").append(getPosid()).append(",PublicKey:").append(getPublicKeyOrder()).append(",BacklistVerison：").append(getBlacklistVersion()).toString(); 
	}

	//	获取Posid
	public String getPosid() {
		byte temp[] = new byte[HBRM_POSID_LEN];
		// Rewinding to offset 0 before skipping keeps the read absolute even after an earlier call
		// moved the stream.
		this.bais.reset();
		this.bais.skip(HBRM_POSID_POS);
		this.bais.read(temp, 0, HBRM_POSID_LEN);
		return (new String(temp)).trim();
	}
	
	//	获取黑名单版本
	public long getBlacklistVersion() {
    	return BEByteUtil.bytes2Long(this.bytes, HBRM_BLACKLIST_VER_POS, HBRM_BLACKLIST_VER_LEN);
	}
    
    //	获取公钥序
    public long getPublicKeyOrder() {
    	return BEByteUtil.bytes2Long(this.bytes, HBRM_PUBLICKEY_ORDER_POS, HBRM_PUBLICKEY_ORDER_LEN);
    }

	public int getMsgLength() {
		return HBRM_PUBLICKEY_ORDER_LEN + HBRM_BLACKLIST_VER_LEN + HBRM_POSID_LEN + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}


}
