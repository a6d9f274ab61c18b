/*
 * Builds the config request message. The constructor sizes the buffer from the config JSON and
 * sets CMD_CONFIG. The setters then write fields into the inherited bytes at fixed offsets: POS id
 * at 16–31, version at 32–35, content length at 36–37 and content from 38.
 */
package com.syvador.buscard.report.util;

public class PosConfigRequestMsg extends PosRequestMsg{
	
	public final static int PCRM_POSID_POS = 16;
	public final static int PCRM_POSID_LEN = 16;
	
	public final static int PCRM_POSCONFIG_VER_POS=PCRM_POSID_POS+PCRM_POSID_LEN;
	public final static int PCRM_POSCONFIG_VER_LEN=4;
	
	
	public final static int PCRM_POSCONFIGLEN_POS=PCRM_POSCONFIG_VER_POS+PCRM_POSCONFIG_VER_LEN;
	public final static int PCRM_POSCONFIGLEN_LEN=2;
		
	
	public final static int PCRM_CONFIG_POS = PCRM_POSCONFIGLEN_POS+PCRM_POSCONFIGLEN_LEN;	//POS配置信息内容
	
	
	public final static short MAX_PCRM_BYTES_WITHOUT_CONTENT = 32;

	public PosConfigRequestMsg(byte[] configJsonBytes)
	{
		super( MAX_PCRM_BYTES_WITHOUT_CONTENT+configJsonBytes.length);
		this.setCmd(PosMsg.CMD_CONFIG);
	}
	public void setPosid(String posid)	{
		byte[] temp = posid.getBytes();
		// Copies at most 16 bytes of the default-charset encoding; a shorter id leaves the rest of
		// the field as it was.
		System.arraycopy(temp, 0, this.bytes, PCRM_POSID_POS, Math.min(temp.length,PCRM_POSID_LEN));
	}

	public void setPosConfigVersion(long version)	{
		// Only the low 4 bytes of version are written, big-endian.
		BEByteUtil.long2Bytes(version, this.bytes, PCRM_POSCONFIG_VER_POS,PCRM_POSCONFIG_VER_LEN);
	}

	public void setPosConfigLen(int confLen)	{
		// Writes two bytes big-endian; for example, 300 becomes 0x01 0x2C.
		BEByteUtil.int2Bytes(confLen, this.bytes, PCRM_POSCONFIGLEN_POS,PCRM_POSCONFIGLEN_LEN);
	}
	public void setPosConfig(byte[] posConfig)	{
		System.arraycopy(posConfig, 0, this.bytes, PCRM_CONFIG_POS, posConfig.length);
	}
	@Override
	public int getMsgLength() {
		// Adds PosMsg.MAX_MSG_BYTES_WITHOUT_DATA to the length returned by getLen.
		return getLen() + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}



}
