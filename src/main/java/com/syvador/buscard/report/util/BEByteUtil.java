/*
 * Converts between Java numbers and big-endian bytes inside a caller-supplied array at a given
 * offset, most significant byte first. The integer methods take a byte count, so fields of 1 to 8
 * bytes can be packed. The float and double pairs move IEEE 754 bit patterns, and bytes2Str reads
 * a zero-terminated string. pos plus the length must fit the array; otherwise an
 * ArrayIndexOutOfBoundsException is thrown.
 */
package com.syvador.buscard.report.util;

/**
 * 字节数组与数值之间的转换（高位在前）
 */

public class BEByteUtil {
	
	public static void long2Bytes (long l,byte[] b,int pos)
	{
		long2Bytes(l, b, pos, 8);
	}
	
	/**
	 * Byte n from the low end goes to slot pos+len-n-1; for example, 0x0102 with len 2 writes 0x01
	 * at pos and 0x02 at pos+1, and any bytes above len are dropped.
	 */
	public static void long2Bytes (long l,byte[] b,int pos,int len)
	{
		for(int n = 0; n<len;n++)
		{
			int rshift = n*8;
			b[pos+(len-n-1)] = (byte) ((l>>rshift)&0xff);
		}
	}
	public static long bytes2Long(byte[] b,int pos)
	{
		return bytes2Long(b, pos, 8);
	}
	
	/**
	 * Each byte is masked to 0..255 before shifting in, so there is no sign extension for len
	 * below 8; len 8 can yield a negative long.
	 */
	public static long bytes2Long(byte[] b,int pos,int len)
	{
		long ret=0;
		for(int i=0;i<len;i++)
		{
			ret=ret<<8|(b[i+pos]&0xff);
		}
		return ret;
	}
	
public static void int2Bytes (int l,byte[] b,int pos)
{
	int2Bytes(l, b, pos, 4);
}
	
	public static void int2Bytes (int l,byte[] b,int pos,int len)
	{
		for(int n = 0; n<len;n++)
		{
			int rshift = n*8;
			b[pos+(len-n-1)] = (byte) ((l>>rshift)&0xff);
		}
	}
	public static int bytes2Int(byte[] b,int pos)
	{
		return bytes2Int(b, pos, 4);
	}
	
	/**
	 * With len 4 the top byte's sign bit becomes the int's sign; shorter lengths give a
	 * non-negative value, for example {0xFF,0xFF} with len 2 gives 65535.
	 */
	public static int bytes2Int(byte[] b,int pos,int len)
	{
		int ret=0;
		for( int i=0;i<len;i++)			
		{
			ret<<=8;
			ret |=b[i+pos] & 0xff;
		}
		return ret;
	}
	
	public static byte int2OneByte(int a)
	{
		return (byte) (a&0xff);
	}
	
	public static int oneByte2Int(byte[] b,int pos){
		// Maps a signed byte to 0..255: a negative b gives 256+b, so -1 gives 255.
		return (b[pos]) >=0?b[pos] : 128+(128+b[pos]);
	}
	
	/*
	 * 获取一个GB类字符串，没有找到'\0'的话，就全部当做字符串拷贝
	 */
	public static String bytes2Str(byte[] data, int pos,int maxlen) {

		int len = 0;

		// Stops at the first zero byte, at maxlen or at the end of data, whichever comes first;
		// the zero itself is not copied.
		for (int i = 0; i < maxlen && i < data.length-pos; i++, len++) {
			if (data[pos + i] == '\0') {
				break;
			}
		}

		byte[] ret = new byte[len];

		for (int j = 0; j < len; j++) {
			ret[j] = data[pos + j];
		}
		
		// Decodes with the platform default charset.
		return new String(ret);
	}


	
	/*
	 * byte[] 转 Double
	 */
     public static double arrayToDouble(byte[] array,int pos)     //大端模式
     {
         long ret = 0;
         ret |= array[pos+7]&0xff;
         ret |= (long)(array[pos+6]&0xff)<<8;
         ret |= (long)(array[pos+5]&0xff)<<16;
         ret |= (long)(array[pos+4]&0xff)<<24;
         ret |= (long)(array[pos+3]&0xff)<<32;
         ret |= (long)(array[pos+2]&0xff)<<40;
         ret |= (long)(array[pos+1]&0xff)<<48;
         ret |= (long)(array[pos+0]&0xff)<<56;
         // Reads the 8 bytes at pos as IEEE 754 double bits, high byte first, the same order that
         // doubleToArray writes.
         return Double.longBitsToDouble(ret);
     }
     /*
     * Double 转 byte[] 
     */
    public   static  void   doubleToArray(byte[] ret,int pos,double value)
    { 
        // Raw bits keep the exact NaN pattern instead of a canonical one.
        long data = Double.doubleToRawLongBits(value); 
        ret[pos+7]=(byte)(data&0xff);
        ret[pos+6]=(byte)((data>>8)&0xff);
        ret[pos+5]=(byte)((data>>16)&0xff);
        ret[pos+4]=(byte)((data>>24)&0xff);
        ret[pos+3]=(byte)((data>>32)&0xff);
        ret[pos+2]=(byte)((data>>40)&0xff);
        ret[pos+1]=(byte)((data>>48)&0xff);
        ret[pos+0]=(byte)((data>>56)&0xff);
    }
    
       /*
        * byte[] 转 float
        */
        public static float arrayToFloat(byte[] array,int pos)     //大端模式
        {
    	  
            long  a=0;
            int ret = 0;
             a=array[pos+3]&0xff;
             a|=((long)(array[pos+2]&0xff))<<8;
             a|=((long)(array[pos+1]&0xff))<<16;
             a|=((long)(array[pos+0]&0xff))<<24;
             // The cast keeps the low 32 bits, which are the float's bit pattern.
             ret=(int) a;
            return Float.intBitsToFloat(ret);
        }
        /*
        * float 转 byte[] 
        */
       public   static  byte[]  floatToArray(byte[] ret,int pos,float value)
       { 
           int  fbit   = Float.floatToRawIntBits(value); 
          
           ret[pos+3]=(byte)(fbit&0xff);
           ret[pos+2]=(byte)((fbit>>8)&0xff);
           ret[pos+1]=(byte)((fbit>>16)&0xff);
           ret[pos+0]=(byte)((fbit>>24)&0xff);
           // Returns the array passed in, now holding the four bytes at pos.
           return  ret;

       }
}
