/*
 * Reads the reply to a trade request: an 8-byte record id at offset 6 and a one-byte result at
 * offset 14.
 */
package com.syvador.buscard.report.util;

public class PosTradeResponseMsg extends PosMsg {
	// 字段位置与长度
	public static final int PRM_RECORDID_POS=6;
	public static final int PRM_RECORDID_LEN=8;
	public static final int PRM_TRADERESULT_POS=14;
	public static final int PRM_TRADERESULT_LEN=1;
	
	/**
	 * Payload size: 8 record-id bytes plus 1 result byte.
	 */
	public static final short MAX_PRM_BYTES=9;

	public PosTradeResponseMsg(byte[] bs) {
		super(bs);
	}
	
	@Override
	public String toString(){
		StringBuilder buffer=new StringBuilder();
		buffer.append("Record id:").append(getRecordID());
		buffer.append(",TradeResult:").append(getTradeResult());
		return buffer.toString();
	}
	
	/**
	 * Checks only that the array reaches offset 14, meaning it is at least 15 bytes long.
	 */
	public static boolean verify(byte[] bs){
		//TODO:对交易返回的字节数据进行校验
		return bs!=null && bs.length>=PRM_TRADERESULT_POS+PRM_TRADERESULT_LEN;
	}
	
	public long getRecordID(){
		return BEByteUtil.bytes2Long(bytes, PRM_RECORDID_POS, PRM_RECORDID_LEN);
	}
	public byte getTradeResult(){
		return bytes[PRM_TRADERESULT_POS];
	}
	@Override
	public int getMsgLength(){
		return MAX_PRM_BYTES + PosMsg.MAX_MSG_BYTES_WITHOUT_DATA;
	}
}
