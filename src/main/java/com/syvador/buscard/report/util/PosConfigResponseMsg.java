/*
 * Reads a configuration reply from a framed packet: after the 6-byte header come an 8-byte
 * terminal ID at offset 6, a 4-byte config version at 14, a 2-byte config length at 18 and the
 * config text from offset 20. The ID is read through a ByteArrayInputStream over the packet, and
 * the numbers and text through BEByteUtil on the same array. PosMsg.genMessage builds this object
 * only after checking that the declared config length fits in the buffer.
 */
package com.syvador.buscard.report.util;

import java.io.ByteArrayInputStream;

//	请求配置响应消息

public class PosConfigResponseMsg extends PosMsg {
	public static final int				PCRM_POSID_POS = PosMsg.MSG_DATA_POS;
	public static final int				PCRM_POSID_LEN = 8;
	
	public static final int				PCRM_POSCONFIG_VER_POS = PosMsg.MSG_DATA_POS + PCRM_POSID_LEN;
	public static final int				PCRM_POSCONFIG_VER_LEN = 4;
	
	public static final int				PCRM_POSCONFIGLEN_POS = PosMsg.MSG_DATA_POS + PCRM_POSID_LEN + PCRM_POSCONFIG_VER_LEN;
	public static final int				PCRM_POSCONFIGLEN_LEN = 2;
	
	public static final int				PCRM_CONFIG_POS = PosMsg.MSG_DATA_POS + PCRM_POSID_LEN + PCRM_POSCONFIG_VER_LEN + PCRM_POSCONFIGLEN_LEN;
	/**
	 * ID, version and length fields together take 8 + 4 + 2 = 14 bytes, and genMessage rejects a
	 * data length at or below this.
	 */
	public static final short			MAX_PCRM_BYTES_WITHOUT_CONTENT = PCRM_POSCONFIGLEN_LEN + PCRM_POSID_LEN + PCRM_POSCONFIG_VER_LEN;
		
	private ByteArrayInputStream	bais;
		
	//	创建消息
	public PosConfigResponseMsg(byte[] bytes) {
		super(bytes);
		this.bais = new ByteArrayInputStream(this.bytes);
	}
	
	//	判断是否是有效的服务器配置应答
	public static boolean verify(byte[] bytes) {
		return true;
	}

	public String toString() {
		return new StringBuilder().append("PosID:").append(getPosid()).append(",ConfigVersion:").append(getPosConfigVersion()).append(",ConfigLen：").append(getPosConfigLen()).toString(); 
	}	

	//	获取终端编号
	public String getPosid() {
		byte temp[] = new byte[PCRM_POSID_LEN];
		// reset returns the stream to offset 0, its initial mark, so skip lands on the absolute
		// position whatever earlier getters read; trim then drops spaces and zero padding at both
		// ends.
		this.bais.reset();
		this.bais.skip(PCRM_POSID_POS);
		this.bais.read(temp, 0, PCRM_POSID_LEN);
		return (new String(temp)).trim();
	}
	
	//	获取配置版本
	public long getPosConfigVersion() {
		return BEByteUtil.bytes2Long(this.bytes, PCRM_POSCONFIG_VER_POS, PCRM_POSCONFIG_VER_LEN);
	}
	
	//	获取配置长度
	public int getPosConfigLen() {
    	return BEByteUtil.bytes2Int(this.bytes, PCRM_POSCONFIGLEN_POS, PCRM_POSCONFIGLEN_LEN);
    }
	
	//	获取配置
	public String getPosConfig() {
		int len = getPosConfigLen();
		return BEByteUtil.bytes2Str(this.bytes, PCRM_CONFIG_POS, len);
	}

	public int getMsgLength() {
		// Total packet size is 14 + 8 header and tail bytes + config length, so 30 config bytes
		// give 52.
		return MAX_PCRM_BYTES_WITHOUT_CONTENT + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA + getPosConfigLen();
	}


}
