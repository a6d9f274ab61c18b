/*
 * Unchecked exception that carries an integer error code beside its message and cause. The
 * constants 1 to 5 cover barcode structure, verification, existence, OTP and RSA failures; OTP and
 * RSABigIntegerCoder throw it with the OTP and RSA codes.
 */
package com.syvador.buscard.scan.algorithm;

public class BusCardException  extends RuntimeException{
	public static final int ERROR_BARCODE_STRUCT              = 1;
	public static final int ERROR_BARCODE_VERIFY              = 2;
	public static final int ERROR_BARCODE_EXIST               = 3;
	public static final int ERROR_BARCODE_OTP                 = 4;
	public static final int ERROR_BARCODE_RSA                 = 5;
	
	private static final long serialVersionUID = 4256385897107236315L;
	
	/**
	 * Stays 0, which is outside the defined codes, when the no-argument constructor is used and
	 * setErrorCode is never called.
	 */
	private int errorCode = 0;
	
	public BusCardException(){
		super();
	}
	
	public BusCardException(int code, Throwable cause){
		super(cause);
		errorCode = code;
	}
	public BusCardException(int code, String message){
		super(message);
		errorCode = code;
	}
	public BusCardException(int code, String message, Throwable cause){
		super(message, cause);
		errorCode = code;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	public void setErrorCode(int code){
		errorCode = code;
	}

}
