/*
 * Computes one-time codes with HMAC-SHA1 over a 30-second step counter, keyed by a string's bytes,
 * and checks a submitted code against neighbouring steps. The String overloads and verifyOTP all
 * go through the byte-array generator, which throws BusCardException on failure. The two-argument
 * String overload turns that failure into 0 and verifyOTP turns it into false.
 */
package com.syvador.buscard.scan.algorithm;

import com.syvador.buscard.report.util.BEByteUtil;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OTP {

    public static int generateTOTP(String uuid){
        long timeStamp = System.currentTimeMillis()/1000/30;
        return generateTOTP(uuid.getBytes(), timeStamp);
    }
    public static int generateTOTP(String uuid, long timeStamp){
        try{
            return generateTOTP(uuid.getBytes(), timeStamp);
        }catch (Exception e){
            return 0;
        }
    }

    public static int generateTOTP(byte[] key,long timeStamp) {
        long otp_code = 0;
        try{
            byte[] msg = new byte[4];
            BEByteUtil.long2Bytes(timeStamp, msg, 0, 4);
            SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signKey);
            byte[] pubHMAC = mac.doFinal(msg);
            // HMAC-SHA1 yields 20 bytes, so index 19 is the last one; its low nibble gives an
            // offset of 0 to 15, and the four bytes read end at most at index 18. Example: 0x5A
            // gives offset 10 and reads bytes 10 to 13.
            int offset = pubHMAC[19] & 0xf;
            for(int i =0; i < 4; i++){
                otp_code = (otp_code << 8) | (pubHMAC[offset+i] & 0xff);
            }
        }catch (Exception e){
            throw new BusCardException(BusCardException.ERROR_BARCODE_OTP, "OTP生成动态口令失败！", e);
        }
        // Clearing the sign bit keeps the code non-negative; it is not cut down to a fixed number
        // of digits.
        return (int)(otp_code&0x7fffffff);
    }
    /**
     * Shared and mutable. At 3 the check accepts seven steps, t-3 to t+3, which is about 90
     * seconds either side.
     */
    public static int window_size = 3;
    public static boolean verifyOTP(Integer otp ,String uuid){
        try {
            byte[] msg = uuid.getBytes();
            long timeStamp = System.currentTimeMillis() / 1000 / 30;
            for (int i = -window_size; i <= window_size; i++) {
                long otp_server = generateTOTP(msg, timeStamp + i);
                // Unboxing a null otp throws NullPointerException here, and the empty catch turns
                // that into false.
                if (otp_server == otp) {
                    return true;
                }
            }
        }catch (Exception e){
        }
        return false;
    }
}
