/*
 * Reads and writes a flat trade record that has no frame header: fields start at offset 0 and run
 * up to a trade body at offset 98. Text fields are copied in as raw bytes and read back through a
 * ByteArrayInputStream over the same array, and numbers go through BEByteUtil. The object wraps
 * the caller's array, so setters change it in place, and the array needs at least 98 bytes plus
 * the body for every field to fit.
 */
package com.syvador.buscard.report.util;

import java.io.ByteArrayInputStream;

public class PosServerRequestMsg {
	public static final int				PRM_AREACODE_POS = 0;
    public static final int				PRM_AREACODE_LEN = 6;
    
    public static final int				PRM_BUSCOMPANY_POS = PRM_AREACODE_POS + PRM_AREACODE_LEN;
    public static final int				PRM_BUSCOMPANY_LEN = 2;
    
    public static final int			    PRM_SUBCOMPANY_POS = PRM_BUSCOMPANY_POS + PRM_BUSCOMPANY_LEN;
    public static final int				PRM_SUBCOMPANY_LEN = 2;
    
    public static final int				PRM_BUSROADTEAM_POS = PRM_SUBCOMPANY_POS + PRM_SUBCOMPANY_LEN;
    public static final int				PRM_BUSROADTEAM_LEN = 6;
      
    public static final int             PRM_BUSNO_POS = PRM_BUSROADTEAM_POS + PRM_BUSROADTEAM_LEN;
    public static final int				PRM_BUSNO_LEN = 8;
    
    public static final int				PRM_DEVICEID_POS = PRM_BUSNO_POS + PRM_BUSNO_LEN;
    public static final int				PRM_DEVICEID_LEN = 8;
    
    
    public static final int			    PRM_LINENO_POS = PRM_DEVICEID_POS + PRM_DEVICEID_LEN;
    public static final int 			PRM_LINENO_LEN = 8;
    
    public static final int			    PRM_DRIVERNO_POS = PRM_LINENO_POS + PRM_LINENO_LEN;
    public static final int				PRM_DRIVERNO_LEN = 16;
 
    public static final int				PRM_SIGNTIME_POS = PRM_DRIVERNO_POS + PRM_DRIVERNO_LEN;
    public static final int				PRM_SIGNTIME_LEN = 4;
    
    public static final int				PRM_MARKEDPRICE_POS = PRM_SIGNTIME_POS + PRM_SIGNTIME_LEN;
    public static final int				PRM_MARKEDPRICE_LEN = 4;
    
    public static final int				PRM_PRICEMODE_POS = PRM_MARKEDPRICE_POS + PRM_MARKEDPRICE_LEN;
    public static final int				PRM_PRICEMODE_LEN = 1;
    
    public static final int				PRM_POSLNG_POS = PRM_PRICEMODE_POS + PRM_PRICEMODE_LEN;
    public static final int				PRM_POSLNG_LEN = 8;
    
    public static final int				PRM_POSLAT_POS = PRM_POSLNG_POS + PRM_POSLNG_LEN;
    public static final int				PRM_POSLAT_LEN = 8;
	
    public static final int				PRM_RECORDID_POS = PRM_POSLAT_POS + PRM_POSLAT_LEN;
    public static final int				PRM_RECORDID_LEN = 8;
    
    public static final int				PRM_POSTIME_POS = PRM_RECORDID_POS + PRM_RECORDID_LEN;
    public static final int				PRM_POSTIME_LEN = 4;
    
    /**
     * The POS signature sits at 93 here, not at PosRequestMsg's offset 12; this class does not
     * extend it.
     */
    public static final int				PRM_POSSIGN_POS = PRM_POSTIME_POS + PRM_POSTIME_LEN;
    public static final int				PRM_POSSIGN_LEN = 4;
    
    public static final int			    PRM_QRBODYLEN_POS = PRM_POSSIGN_POS + PRM_POSSIGN_LEN;
    public static final int				PRM_QRBODYLEN_LEN = 1;
    
    public static final int			    PRM_TRADEBODY_POS = PRM_QRBODYLEN_POS + PRM_QRBODYLEN_LEN;
    /**
     * Size of everything before the trade body, 98 bytes.
     */
    public static final short			MAX_PRM_BYTES_WITHOUT_QRBODY = PRM_TRADEBODY_POS;
    
    /**
     * Shared by every text getter, and each one rewinds it before reading.
     */
    protected ByteArrayInputStream	bais;
    private byte[] bytes ;
    
    //	创建消息
  	public PosServerRequestMsg(byte[] bytes) {
  		// The array is kept by reference, so writes through the setters show up in the caller's
  		// array and the other way round.
  		this.bytes = bytes;
  		this.bais = new ByteArrayInputStream(this.bytes);
  	}
    
    public void setAreaCode(String areaCode) {
    	// A null value leaves the field unchanged; other values are cut at 6 bytes, and a shorter
    	// one overwrites only its own bytes, so old trailing content stays.
    	if( areaCode != null )
    	{
    		byte temp[] = areaCode.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_AREACODE_POS, Math.min(temp.length, PRM_AREACODE_LEN));
    	}
    }
    
    public String getAreaCode() {
		byte temp[] = new byte[PRM_AREACODE_LEN];
		// reset goes back to offset 0, the stream's initial mark, so skip reaches the absolute
		// field position regardless of earlier reads; trim strips spaces and zero padding at both
		// ends.
		this.bais.reset();
		this.bais.skip(PRM_AREACODE_POS);
		this.bais.read(temp, 0, PRM_AREACODE_LEN);
		return (new String(temp)).trim();
	}
	
    public void setBusCompany(String busCompany) {
    	// Same pattern as the area code: null is ignored and at most 2 bytes are copied.
    	if( busCompany != null )
    	{
    		byte temp[] = busCompany.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_BUSCOMPANY_POS, Math.min(temp.length, PRM_BUSCOMPANY_LEN));
    	}
    }
    
    public String getBusCompany() {
		byte temp[] = new byte[PRM_BUSCOMPANY_LEN];
		this.bais.reset();
		this.bais.skip(PRM_BUSCOMPANY_POS);
		this.bais.read(temp, 0, PRM_BUSCOMPANY_LEN);
		return (new String(temp)).trim();
	}
    
    public void setSubCompany(String subCompany) {
    	if( subCompany != null )
    	{
    		byte temp[] = subCompany.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_SUBCOMPANY_POS, Math.min(temp.length, PRM_SUBCOMPANY_LEN));
    	}
    }
    
    public String getSubCompany() {
		byte temp[] = new byte[PRM_SUBCOMPANY_LEN];
		this.bais.reset();
		this.bais.skip(PRM_SUBCOMPANY_POS);
		this.bais.read(temp, 0, PRM_SUBCOMPANY_LEN);
		return (new String(temp)).trim();
	}
    
    public void setBusRoadTeam(String busRoadTeam) {
    	if( busRoadTeam != null )
    	{
    		byte temp[] = busRoadTeam.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_BUSROADTEAM_POS, Math.min(temp.length, PRM_BUSROADTEAM_LEN));
    	}
    }
    
    public String getBusRoadTeam() {
		byte temp[] = new byte[PRM_BUSROADTEAM_LEN];
		this.bais.reset();
		this.bais.skip(PRM_BUSROADTEAM_POS);
		this.bais.read(temp, 0, PRM_BUSROADTEAM_LEN);
		return (new String(temp)).trim();
	}
    
    
    public void setBusNo(String bus) {
    	if( bus != null )
    	{
    		byte temp[] = bus.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_BUSNO_POS, Math.min(temp.length, PRM_BUSNO_LEN));
    	}
    }
    
    public String getBusNo() {
		byte temp[] = new byte[PRM_BUSNO_LEN];
		this.bais.reset();
		this.bais.skip(PRM_BUSNO_POS);
		this.bais.read(temp, 0, PRM_BUSNO_LEN);
		return (new String(temp)).trim();
	}
    
    public void setDeviceId(String bus) {
    	if( bus != null )
    	{
    		byte temp[] = bus.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_DEVICEID_POS, Math.min(temp.length, PRM_DEVICEID_LEN));
    	}
    }
    
    public String getDeviceId() {
		byte temp[] = new byte[PRM_DEVICEID_LEN];
		this.bais.reset();
		this.bais.skip(PRM_DEVICEID_POS);
		this.bais.read(temp, 0, PRM_DEVICEID_LEN);
		return (new String(temp)).trim();
	}

    public void setLineno(String lineno) {
    	if( lineno != null )
    	{
    		byte temp[] = lineno.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_LINENO_POS, Math.min(temp.length, PRM_LINENO_LEN));
    	}
    }
    
    public String getLineno() {
		byte temp[] = new byte[PRM_LINENO_LEN];
		this.bais.reset();
		this.bais.skip(PRM_LINENO_POS);
		this.bais.read(temp, 0, PRM_LINENO_LEN);
		return (new String(temp)).trim();
	}
	
    public void setDriverno(String driver) {
    	if( driver != null )
    	{
    		// Up to 16 bytes, the widest text field.
    		byte temp[] = driver.getBytes();
    		System.arraycopy(temp, 0, this.bytes, PRM_DRIVERNO_POS, Math.min(temp.length, PRM_DRIVERNO_LEN));
    	}
    }
    
    public String getDriverno() {
		byte temp[] = new byte[PRM_DRIVERNO_LEN];
		this.bais.reset();
		this.bais.skip(PRM_DRIVERNO_POS);
		this.bais.read(temp, 0, PRM_DRIVERNO_LEN);
		return (new String(temp)).trim();
	}
	
    //	设置时间签名
	public void setSignTime(long time) {
		// Stores 4 bytes of the long.
		BEByteUtil.long2Bytes(time, this.bytes, PRM_SIGNTIME_POS, PRM_SIGNTIME_LEN);
	}
	
	//	获取时间签名
	public long getSignTime() {
		return BEByteUtil.bytes2Long(this.bytes, PRM_SIGNTIME_POS, PRM_SIGNTIME_LEN);
	}
	
	 //	设置单价
	public void setMarkedPrice(int price) {
		BEByteUtil.int2Bytes(price, this.bytes, PRM_MARKEDPRICE_POS, PRM_MARKEDPRICE_LEN);
	}
	
	//	获取单价
	public int getMarkedPrice() {
		return BEByteUtil.bytes2Int(this.bytes, PRM_MARKEDPRICE_POS, PRM_MARKEDPRICE_LEN);
	}
	
	//	设置计价方式
	public void setPriceMode(int priceMode) {
		// Writes the value directly, and the cast keeps only the low 8 bits, so 257 is stored as
		// 1.
		this.bytes[PRM_PRICEMODE_POS] = (byte) priceMode;
	}
	
	//	获取计价方式
	public int getPriceMode() {
		return BEByteUtil.oneByte2Int(this.bytes, PRM_PRICEMODE_POS);
	}
	
	//	设置经度 
	 public void setPosLng(double x) {
			// Longitude and latitude take 8 bytes each through BEByteUtil's double conversion and
			// are read back with arrayToDouble at the same offset.
			BEByteUtil.doubleToArray(this.bytes, PRM_POSLNG_POS, x);
		}
		
	  //	获取经度
	  public double getPosLng() {
	    	return BEByteUtil.arrayToDouble(this.bytes, PRM_POSLNG_POS );
	 }
	  
	  //	设置纬度
		public void setPosLat(double y) {
			BEByteUtil.doubleToArray(this.bytes, PRM_POSLAT_POS, y);
		}
		
		//	获取纬度
		public double getPosLat() {
			return BEByteUtil.arrayToDouble(this.bytes, PRM_POSLAT_POS );
		}

	  
		public void setRecordID(long id) {
			// The record ID is the only 8-byte integer field.
			BEByteUtil.long2Bytes(id, this.bytes, PRM_RECORDID_POS, PRM_RECORDID_LEN);
		}
		
		//	获取记录ID
		public long getRecordID() {
			return BEByteUtil.bytes2Long(this.bytes, PRM_RECORDID_POS, PRM_RECORDID_LEN);
		}
		
		public void setPosTime(long time) {
			BEByteUtil.long2Bytes(time, this.bytes, PRM_POSTIME_POS, PRM_POSTIME_LEN);	
		}
		
		public long getPosTime() {
			// POS time sits at 89 here, not at the request prefix's offset 8.
			return BEByteUtil.bytes2Long(this.bytes, PRM_POSTIME_POS, PRM_POSTIME_LEN);
		}
		
		//	设置Pos时间签名
		public void setPosSign(long sign) {
			BEByteUtil.long2Bytes(sign, this.bytes, PRM_POSSIGN_POS, PRM_POSSIGN_LEN);	
		}
		
		public long getPosSign() {
			return BEByteUtil.bytes2Long(this.bytes, PRM_POSSIGN_POS, PRM_POSSIGN_LEN);	
		}
		
		//	设置二维码长度
		public void setQrbodyLen(int qrLength) {
			// This is one byte, and neither setTradeBody nor getTradeBody reads or updates it, so
			// callers must keep it in step with the body themselves.
			BEByteUtil.int2Bytes(qrLength, this.bytes, PRM_QRBODYLEN_POS, PRM_QRBODYLEN_LEN);	
		}
			
		public int getQrbodyLen() {
			return BEByteUtil.oneByte2Int(this.bytes, PRM_QRBODYLEN_POS);
		}
		
		//	设置交易体
		public void setTradeBody(byte[] trade) {
			// Copies the whole array from offset 98, so the buffer must hold 98 + trade.length
			// bytes or arraycopy throws IndexOutOfBoundsException.
			System.arraycopy(trade, 0, this.bytes, PRM_TRADEBODY_POS, trade.length);
		}
		
		//	获取交易体的拷贝
		public byte[] getTradeBody() {
			// Returns every byte from offset 98 to the end of the array, not only the QR body
			// length, so any padding after the body comes along. For example, a 130-byte array
			// gives a 32-byte copy and a 98-byte array gives an empty one.
			byte[] temp = new byte[this.bytes.length -PRM_TRADEBODY_POS];
			System.arraycopy(this.bytes, PRM_TRADEBODY_POS, temp, 0, this.bytes.length-PRM_TRADEBODY_POS);
			return temp;
		}
}
