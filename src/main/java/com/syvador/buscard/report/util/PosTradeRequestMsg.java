/*
 * Lays out a POS trade record as a binary message with two parts: fixed fields at offsets 16 to
 * 109, followed by a trade body of any length. The constructor sizes the shared bytes buffer from
 * the body length and sets the record command. Each setter then writes its own field in place:
 * text as default-charset bytes, numbers through BEByteUtil. Getters read back either directly
 * from bytes or through a ByteArrayInputStream over that same buffer. fromPosRecord is the usual
 * way to build one, filling the fields from a PosRecord.
 */
package com.syvador.buscard.report.util;

import com.syvador.buscard.persistence.PosRecord;

import java.io.ByteArrayInputStream;

public class PosTradeRequestMsg extends PosRequestMsg {
	// 字段位置与长度
	public static final int PRM_AREACODE_POS=16;
	/**
	 * Each field starts where the previous one ends. For example, area code 16+6=22 is the bus
	 * company offset, and trade time ends at 105+4=109. Changing one length means shifting every
	 * later offset.
	 */
	public static final int PRM_AREACODE_LEN=6;
	public static final int PRM_BUSCOMPANY_POS=22;
	public static final int PRM_BUSCOMPANY_LEN=2;
	public static final int PRM_SUBCOMPANY_POS=24;
	public static final int PRM_SUBCOMPANY_LEN=2;
	public static final int PRM_BUSROADTEAM_POS=26;
	public static final int PRM_BUSROADTEAM_LEN=6;
	public static final int PRM_BUSNO_POS=32;
	public static final int PRM_BUSNO_LEN=8;
	public static final int PRM_DEVICEID_POS=40;
	public static final int PRM_DEVICEID_LEN=8;
	public static final int PRM_LINENO_POS=48;
	public static final int PRM_LINENO_LEN=8;
	public static final int PRM_DRIVERNO_POS=56;
	public static final int PRM_DRIVERNO_LEN=16;
	public static final int PRM_SIGNTIME_POS=72;
	public static final int PRM_SIGNTIME_LEN=4;
	public static final int PRM_MARKEDPRICE_POS=76;
	public static final int PRM_MARKEDPRICE_LEN=4;	
	public static final int PRM_PRICEMODE_POS=80;
	public static final int PRM_PRICEMODE_LEN=1;
	public static final int PRM_POSLNG_POS=81;
	public static final int PRM_POSLNG_LEN=8;
	public static final int PRM_POSLAT_POS=89;
	public static final int PRM_POSLAT_LEN=8;
	public static final int PRM_RECORDID_POS=97;
	public static final int PRM_RECORDID_LEN=8;
	public static final int PRM_TRADETIME_POS=105;
	public static final int PRM_TRADETIME_LEN=4;
	
	/**
	 * A single byte holds the trade body length, which is why the body starts right after it at
	 * 110.
	 */
	public static final int PRM_QRBODYLEN_POS=109;
	public static final int PRM_QRBODYLEN_LEN=1;
	public static final int PRM_TRADEBODY_POS=110;
	
	/**
	 * Size of the message without a body is 110 bytes, because the body offset equals the total
	 * fixed size.
	 */
	public static final short MAX_PRM_BYTES_WITHOUT_QRBODY=PRM_TRADEBODY_POS;
	
	/**
	 * Wraps the bytes array itself rather than a copy, so reads see values written by later
	 * setters. Its mark stays at 0, so reset rewinds to the start of the buffer.
	 */
	protected ByteArrayInputStream bais;
	
	/**
	 * Allocates 110 bytes plus the body length, so a 30-byte body gives a 140-byte buffer. The
	 * body itself is copied only by setTradeBody.
	 */
	public PosTradeRequestMsg(byte[] qrbody) {
		super(MAX_PRM_BYTES_WITHOUT_QRBODY+qrbody.length);

		setCmd(PosMsg.CMD_POSRECORD);

		// Created after super returns so that it wraps the bytes array the parent has just set up.
		bais=new ByteArrayInputStream(bytes);
	}
	/**
	 * Copies at most 6 bytes of the default-charset encoding. Longer values are cut, shorter ones
	 * leave the rest of the field as it was, and null writes nothing. The other string setters
	 * follow the same pattern with their own lengths.
	 */
	public void setAreaCode(String areaCode){
		if(areaCode!=null){
			byte[] areaCode_bs=areaCode.getBytes();
			System.arraycopy(areaCode_bs, 0, bytes, PRM_AREACODE_POS, Math.min(areaCode_bs.length, PRM_AREACODE_LEN));
		}
	}
	/**
	 * Rewinds the stream to 0, skips to the field offset and reads the field's bytes. trim then
	 * drops leading and trailing characters at or below space, which includes NUL padding.
	 */
	public String getAreaCode(){
		byte[] buf=new byte[PRM_AREACODE_LEN];
		bais.reset();
		bais.skip(PRM_AREACODE_POS);
		bais.read(buf, 0, PRM_AREACODE_LEN);
		return new String(buf).trim();
	}
	public void setBusCompany(String busCompany){
		if(busCompany!=null){
			byte[] buf=busCompany.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_BUSCOMPANY_POS, Math.min(buf.length, PRM_BUSCOMPANY_LEN));
		}
	}
	public String getBusCompany(){
		byte[] buf=new byte[PRM_BUSCOMPANY_LEN];
		bais.reset();
		bais.skip(PRM_BUSCOMPANY_POS);
		bais.read(buf, 0, PRM_BUSCOMPANY_LEN);
		return new String(buf).trim();
	}
	public void setSubCompany(String sc){
		if(sc!=null){
			byte[] buf=sc.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_SUBCOMPANY_POS, Math.min(buf.length, PRM_SUBCOMPANY_LEN));
		}
	}
	public String getSubCompany(){
		byte[] buf=new byte[PRM_SUBCOMPANY_LEN];
		bais.reset();
		bais.skip(PRM_SUBCOMPANY_POS);
		bais.read(buf, 0, PRM_SUBCOMPANY_LEN);
		return new String(buf).trim();
	}
	public void setBusRoadTeam(String busRoadTeam){
		if(busRoadTeam!=null){
			byte[] buf=busRoadTeam.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_BUSROADTEAM_POS, Math.min(buf.length, PRM_BUSROADTEAM_LEN));
		}
	}
	public String getBusRoadTeam(){
		byte[] buf=new byte[PRM_BUSROADTEAM_LEN];
		bais.reset();
		bais.skip(PRM_BUSROADTEAM_POS);
		bais.read(buf, 0, PRM_BUSROADTEAM_LEN);
		return new String(buf).trim();
	}
	public void setBusNo(String busNo){
		if(busNo!=null){
			byte[] buf=busNo.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_BUSNO_POS, Math.min(buf.length, PRM_BUSNO_LEN));
		}
	}
	public String getBusNo(){
		byte[] buf=new byte[PRM_BUSNO_LEN];
		bais.reset();
		bais.skip(PRM_BUSNO_POS);
		bais.read(buf, 0, PRM_BUSNO_LEN);
		return new String(buf).trim();
	}
	public void setDeviceId(String deviceid){
		if(deviceid!=null){
			byte[] buf=deviceid.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_DEVICEID_POS, Math.min(buf.length, PRM_DEVICEID_LEN));
		}
	}
	public String getDeviceId(){
		byte[] buf=new byte[PRM_DEVICEID_LEN];
		bais.reset();
		bais.skip(PRM_DEVICEID_POS);
		bais.read(buf, 0, PRM_DEVICEID_LEN);
		return new String(buf).trim();
	}
	public void setLineno(String lineno){
		if(lineno!=null){
			byte[] buf=lineno.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_LINENO_POS, Math.min(buf.length, PRM_LINENO_LEN));
		}
	}
	public void setDriverno(String driverno){
		if(driverno!=null){
			byte[] buf=driverno.getBytes();
			System.arraycopy(buf, 0, bytes, PRM_DRIVERNO_POS, Math.min(buf.length, PRM_DRIVERNO_LEN));
		}
	}
	/**
	 * Only 4 bytes are reserved here, so the value must fit that width. getSignTime reads the same
	 * 4 bytes back.
	 */
	public void setSignTime(long signtime){
		BEByteUtil.long2Bytes(signtime, bytes, PRM_SIGNTIME_POS, PRM_SIGNTIME_LEN);
	}
	public long getSignTime(){
		return BEByteUtil.bytes2Long(bytes, PRM_SIGNTIME_POS, PRM_SIGNTIME_LEN);
	}
	public void setMarkedPrice(int markedPrice){
		BEByteUtil.int2Bytes(markedPrice, bytes, PRM_MARKEDPRICE_POS, PRM_MARKEDPRICE_LEN);
	}
	/**
	 * The cast keeps only the low 8 bits, so only values that fit in one byte round-trip.
	 */
	public void setPriceMode(int priceMode){
		bytes[PRM_PRICEMODE_POS]=(byte)priceMode;
	}
	/**
	 * Eight bytes at offset 81. Latitude follows at 89.
	 */
	public void setPosLng(double posLng){
		BEByteUtil.doubleToArray(bytes, PRM_POSLNG_POS, posLng);
	}
	public void setPosLat(double posLat){
		BEByteUtil.doubleToArray(bytes, PRM_POSLAT_POS, posLat);
	}	
	public void setRecordID(long recordID){
		BEByteUtil.long2Bytes(recordID, bytes, PRM_RECORDID_POS, PRM_RECORDID_LEN);
	}
	public void setTradeTime(long tradetime){
		BEByteUtil.long2Bytes(tradetime, bytes, PRM_TRADETIME_POS, PRM_TRADETIME_LEN);
	}
	/**
	 * Stored in a single byte. getQrbodyLen reads it back as an int.
	 */
	public void setQrbodyLen(int qrbodyLen){
		BEByteUtil.int2Bytes(qrbodyLen, bytes, PRM_QRBODYLEN_POS, PRM_QRBODYLEN_LEN);
	}
	public int getQrbodyLen(){
		return BEByteUtil.oneByte2Int(bytes, PRM_QRBODYLEN_POS);
	}
	/**
	 * Copies the whole array starting at offset 110. It fits only if its length is at most the
	 * body length given to the constructor.
	 */
	public void setTradeBody(byte[] tradeBody){
		System.arraycopy(tradeBody, 0, bytes, PRM_TRADEBODY_POS, tradeBody.length);
	}
	/**
	 * The total is the parent's getLen() plus PosMsg's fixed count of non-data bytes.
	 */
	@Override
	public int getMsgLength(){
		return getLen()+PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}
	
	/**
	 * The constructor call has to come first because the body length decides the buffer size. The
	 * field setters after it may run in any order, since each writes only its own slot.
	 */
	public static PosTradeRequestMsg fromPosRecord(PosRecord record){
		PosTradeRequestMsg trMsg=null;
		// 在线认证且状态为2时不带交易体
		if(record.isOnlineAuth() && record.status==2){
			// With an empty body the buffer is exactly the 110 fixed bytes, and the length byte at
			// 109 is 0.
			trMsg=new PosTradeRequestMsg(new byte[0]);
			trMsg.setQrbodyLen(0);
		}else{
			// In every other case the buffer grows by trbody's length, and that length is also
			// written to the length byte at 109.
			trMsg=new PosTradeRequestMsg(record.trbody);
			trMsg.setQrbodyLen(record.trbody.length);
			trMsg.setTradeBody(record.trbody);
		}
		trMsg.setAreaCode(record.areaCode);
		trMsg.setBusCompany(record.busCompany);
		trMsg.setSubCompany(record.subCompany);
		trMsg.setBusRoadTeam(record.busRoadTeam);
		trMsg.setBusNo(record.busNo);
		trMsg.setDeviceId(record.deviceID);
		trMsg.setRecordID(record.id);
		trMsg.setLineno(record.lineNo);
		trMsg.setDriverno(record.dirverNo);
		trMsg.setSignTime(record.signTime);
		trMsg.setMarkedPrice(record.markedPrice); //公交价格
		trMsg.setPriceMode(record.priceMode);
		trMsg.setPosLng(record.posLng);
		trMsg.setPosLat(record.posLat);
		trMsg.setTradeTime(record.timestamp);

		return trMsg;
	}
}
