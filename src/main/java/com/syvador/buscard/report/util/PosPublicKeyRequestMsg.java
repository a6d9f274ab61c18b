/*
 * Builds a 38-byte public key request: the framing header, the 10-byte request prefix, a 16-byte
 * terminal ID at offset 16 and a 4-byte key order at 32, with the command set to CMD_PUBLICKEY in
 * the constructor.
 */
package com.syvador.buscard.report.util;

//	公钥请求消息

public class PosPublicKeyRequestMsg extends PosRequestMsg {
	public static final int				PKRM_POSID_POS = PosRequestMsg.REQUEST_DATA_POS;
	public static final int				PKRM_POSID_LEN = 16;
	
	public static final int				PKRM_PUBLICKEYORDER_POS = PosRequestMsg.REQUEST_DATA_POS + PKRM_POSID_LEN;
	public static final int				PKRM_PUBLICKEYORDER_LEN = 4;
	
	public static final short			MAX_PKRM_BYTES = PKRM_PUBLICKEYORDER_LEN + PKRM_POSID_LEN + PosRequestMsg.REQUEST_TOTAL_BYTES;


	//	创建消息
	public PosPublicKeyRequestMsg() {
		super(MAX_PKRM_BYTES);
		setCmd(PosMsg.CMD_PUBLICKEY);
	}

	//	设置Posid
    public void setPosid(String posid) {
    	byte temp[] = posid.getBytes();
    	// Longer IDs are cut at 16 bytes, and shorter ones leave zeros.
    	System.arraycopy(temp, 0, this.bytes, PKRM_POSID_POS, Math.min(temp.length, PKRM_POSID_LEN));
    }
	
    //	设置公钥序
    public void setPublicKeyOrder(long order) {
    	BEByteUtil.long2Bytes(order, this.bytes, PKRM_PUBLICKEYORDER_POS, PKRM_PUBLICKEYORDER_LEN);
    }

	public int getMsgLength() {
		return MAX_PKRM_BYTES + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}
}
