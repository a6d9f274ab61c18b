package com.syvador.buscard.scan.algorithm;

import java.math.BigInteger;

/**
 * One RSA key for RSABigIntegerCoder: modulus n, public exponent e and private exponent d.
 */
public class RSABigIntegerKey {
	private BigInteger n;
	private BigInteger e;
	private BigInteger d;

	public BigInteger getN() {
		return n;
	}

	public void setN(BigInteger n) {
		this.n = n;
	}

	public BigInteger getE() {
		return e;
	}

	public void setE(BigInteger e) {
		this.e = e;
	}

	public BigInteger getD() {
		return d;
	}

	public void setD(BigInteger d) {
		this.d = d;
	}
}
