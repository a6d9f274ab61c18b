/*
 * Keeps a process-wide map of RSA key numbers by serial and runs raw BigInteger.modPow with them,
 * with no padding scheme. Keys enter through updatePublicKey, either directly or through
 * loadAllPublicKeyFromString, which parses the text saveAllPublicKeyToString builds. encode,
 * decode and decodeBytes look the key up by serial and throw BusCardException with the RSA code
 * when it is absent.
 */
package com.syvador.buscard.scan.algorithm;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RSABigIntegerCoder {
	/**
	 * A plain HashMap shared by all callers; setPkMaps swaps in the caller's map, and getPkMaps
	 * returns this live instance.
	 */
	private static Map<Long, RSABigIntegerKey> pkMaps = new HashMap<Long, RSABigIntegerKey>();
	
	public static void       updatePublicKey(long publicKeySn, String publicKey){
		RSABigIntegerKey pkMap = new RSABigIntegerKey();
		// Expects decimal "n|e"; the pipe is escaped because split takes a regular expression. Any
		// other part count still stores an empty key object under the serial, replacing an earlier
		// key.
		String[] params = publicKey.split("\\|");
		if (params.length == 2) {
			pkMap.setN(new BigInteger(params[0]));
			pkMap.setE(new BigInteger(params[1]));
		}
		pkMaps.put(publicKeySn, pkMap);
	}
	
	public static String     encode(long publicKeySn, String text) {
		RSABigIntegerKey pkMap = pkMaps.get(publicKeySn);
		if (pkMap == null) {
			throw new BusCardException(BusCardException.ERROR_BARCODE_RSA, "二维码公钥缺省publicKeySn=:" + publicKeySn);
		}
		try {
			byte[] data = text.getBytes("UTF-8");
			// The one-argument constructor reads the UTF-8 bytes as signed two's complement, so a
			// first byte of 0x80 or higher gives a negative value.
			BigInteger dataBigInteger = new BigInteger(data);
			BigInteger resultData = dataBigInteger.modPow(pkMap.getD(), pkMap.getN());
			return resultData.toString();
		} catch (UnsupportedEncodingException e) {
			// 初次之外，不应存在错误
			e.printStackTrace();
		}		
		return "";
	}

	public static String     decode(long publicKeySn, String text) {
		RSABigIntegerKey pkMap = pkMaps.get(publicKeySn);
		if (pkMap == null) {
			throw new BusCardException(BusCardException.ERROR_BARCODE_RSA, "二维码公钥缺省publicKeySn=:" + publicKeySn);
		}
		try {
			BigInteger encryptedBigInteger = new BigInteger(text);
			BigInteger decodeBigInteger = encryptedBigInteger.modPow(pkMap.getE(), pkMap.getN());
			// toByteArray adds a leading zero byte when the result's top bit is set, and that byte
			// becomes a U+0000 character at the front of the string.
			byte[] decodeData = decodeBigInteger.toByteArray();
			return new String(decodeData, "UTF-8");
		}catch(Exception e) {
			String stack = Log.getStackTraceString(e);
			throw new BusCardException(BusCardException.ERROR_BARCODE_RSA, "二维码解码错误,code=:" + text
					+ "cause=:" + e.getMessage() + "stack=:" + stack);
		}
		
	}

	public static String     decodeBytes(long publicKeySn, byte[] text) {
		RSABigIntegerKey pkMap = pkMaps.get(publicKeySn);
		if (pkMap == null) {
			throw new BusCardException(BusCardException.ERROR_BARCODE_RSA, "二维码公钥缺少publicKeySn=:" + publicKeySn);
		}
		try {
			// Signum 1 reads the array as an unsigned big-endian magnitude, unlike decode, which
			// parses a decimal string; an empty array gives zero.
			BigInteger encryptedBigInteger = new BigInteger(1,text); 
			BigInteger decodeBigInteger = encryptedBigInteger.modPow(pkMap.getE(), pkMap.getN());
			byte[] decodeData = decodeBigInteger.toByteArray();
			return new String(decodeData, "UTF-8");
		}catch(Exception e) {
			String stack = Log.getStackTraceString(e);
			throw new BusCardException(BusCardException.ERROR_BARCODE_RSA, "二维码解码错误" 
					+ "cause=:" + e.getMessage() + "stack=:" + stack);
		}
		
	}

    public static Map<Long, RSABigIntegerKey> getPkMaps() {
        return pkMaps;
    }

    public static void setPkMaps(Map<Long, RSABigIntegerKey> pkMaps) {
        RSABigIntegerCoder.pkMaps = pkMaps;
    }
    public static String saveAllPublicKeyToString(){
        String str = "";
        // The TreeMap copy orders entries by ascending serial, so the output is stable. Example:
        // serials 7 and 2 give "2:n2|e2;7:n7|e7", and an empty map gives "".
        Map<Long, RSABigIntegerKey> treeMap = new TreeMap<>(pkMaps);
        Iterator<Long> it = treeMap.keySet().iterator();

        while(it.hasNext()) {
            Long publicKeySn = it.next();
            RSABigIntegerKey pkMap = treeMap.get(publicKeySn);
            String e = pkMap.getE().toString();
            String n = pkMap.getN().toString();
            String onePublicKey = String.valueOf(publicKeySn)+":" + n + "|" + e;
            str = str + (str.isEmpty() ? "" : ";")  + onePublicKey;
        }
        return str;
    }
    public static void loadAllPublicKeyFromString(String sharedSecret){
        // Inverse of saveAllPublicKeyToString. Entries that do not split into exactly two parts on
        // ":" are skipped, and a non-numeric serial makes Long.valueOf throw
        // NumberFormatException. Keys are added to the existing map without clearing it.
        String[] publicKeys = sharedSecret.split(";");
        for(int i = 0; i < publicKeys.length; i++){
            String[] params = publicKeys[i].split(":");
            if (params.length == 2){
                updatePublicKey(Long.valueOf(params[0]), params[1]);
            }

        }
    }
}
