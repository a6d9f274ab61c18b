/*
 * Parses a 148-byte public key reply, which PosMsg.genMessage builds only when the data length is
 * exactly 140: an 8-byte terminal ID at offset 6, a 4-byte key order at 14 and a 128-byte key at
 * 18. The ID is read through a stream over the packet, and the order and key through BEByteUtil.
 */
package com.syvador.buscard.report.util;

import java.io.ByteArrayInputStream;

//	公钥更新应答消息

public class PosPublicKeyResponseMsg extends PosMsg {
	public static final int				PKRM_POSID_POS = PosMsg.MSG_DATA_POS;
	public static final int				PKRM_POSID_LEN = 8;
	
	public static final int				PKRM_PUBLICKEYORDER_POS = PosMsg.MSG_DATA_POS + PKRM_POSID_LEN;
	public static final int				PKRM_PUBLICKEYORDER_LEN = 4;
	
	public static final int				PKRM_PUBLICKEY_POS = PosMsg.MSG_DATA_POS + PKRM_POSID_LEN + PKRM_PUBLICKEYORDER_LEN;
	public static final int				PKRM_PUBLICKEY_LEN = 128;
	
	/**
	 * 128 + 4 + 8 = 140, the data length genMessage requires for this command.
	 */
	public static final short			MAX_PKRM_BYTES = PKRM_PUBLICKEY_LEN + PKRM_PUBLICKEYORDER_LEN + PKRM_POSID_LEN;
			
	private ByteArrayInputStream	bais;
	
	//	创建消息
	public PosPublicKeyResponseMsg(byte[] bytes) {
		super(bytes);
		this.bais = new ByteArrayInputStream(this.bytes);
	}
	
	//	判断是否是有效的公钥应答
	public static boolean verify(byte[] bytes) {
		return true;
	}

	public String toString() {
		return new StringBuilder().append("PosID:").append(getPosid()).append(",PublicOrder:").append(getPublicKeyOrder()).append(",PublicKey：").append(getPublicKey()).toString(); 
	}	

	//	获取终端编号
	public String getPosid() {
		byte temp[] = new byte[PKRM_POSID_LEN];
		// Rewinding to offset 0 first makes the skip reach the absolute ID position whatever
		// earlier reads did.
		this.bais.reset();
		this.bais.skip(PKRM_POSID_POS);
		this.bais.read(temp, 0, PKRM_POSID_LEN);
		return (new String(temp)).trim();
	}

	//	获取公钥编号
	public long getPublicKeyOrder() {
		return BEByteUtil.bytes2Long(this.bytes, PKRM_PUBLICKEYORDER_POS, PKRM_PUBLICKEYORDER_LEN);
	}
	
	//	获取公钥
	public String getPublicKey() {
		return BEByteUtil.bytes2Str(this.bytes, PKRM_PUBLICKEY_POS, PKRM_PUBLICKEY_LEN);
    }

	public int getMsgLength() {
		return PKRM_PUBLICKEY_LEN + PKRM_PUBLICKEYORDER_LEN + PKRM_POSID_LEN + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}
}
