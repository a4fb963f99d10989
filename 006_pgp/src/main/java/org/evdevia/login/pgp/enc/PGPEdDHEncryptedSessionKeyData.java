/*
 * Counterpart of the Weierstrass class for the Edwards key agreement flavor: it stores the
 * ephemeral public value as a single integer, plus the wrapped session key. checkKey admits only
 * ECDH keys on Curve25519 and returns the curve's prime length n. Encoded points and shared
 * secrets use a 0x40 prefix byte followed by value bytes. read and write handle the fields in the
 * same order.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPEdDHEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final BigInteger p;
	private final ECCurveType curve;
	private final byte[] wrapped;
	
	public PGPEdDHEncryptedSessionKeyData(BigInteger p, ECCurveType curve, byte[] wrapped) {
		super();
		this.p = p;
		this.curve = curve;
		this.wrapped = wrapped;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.ECDH;
	}
	
	public BigInteger getP() {
		return p;
	}

	private int checkKey(PGPPublicKey key) {
		if (key.getKeyType() != PGPPublicKeyType.ECDH || key.getCurve() != ECCurveType.Curve25519)
			throw new IllegalArgumentException("Given public key is not an EdDH key.");
		return key.getCurve().getPrimeBytes();
	}

	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		checkKey(key);
		return wrapped;
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		int n = checkKey(key);
		// The prefix byte is followed by n little-endian bytes of p, so for n = 32 the result has
		// 33 bytes.
		byte[] ret = new byte[n + 1];
		ret[0] = 0x40;
		PGPFileHelper.putBigIntegerLE(p, ret, 1, n); 
		return ret;
	}

	@Override
	public byte[] decodeECSharedSecret(PGPPublicKey key, byte[] encoded) {
		int n = checkKey(key);
		// Requires the 0x40 prefix and at least n+1 bytes, and returns everything after the
		// prefix, so a longer input yields more than n bytes.
		if (encoded[0] != 0x40 || encoded.length < n + 1)
			throw new IllegalStateException("PKDECRYPT did not return a valid shared EdECDH secret.");
		return Arrays.copyOfRange(encoded, 1, encoded.length);
	}
	
	/**
	 * Reads the u value, then a length via readScalar1, then that many wrapped bytes; write
	 * mirrors this order.
	 */
	public static PGPEncryptedSessionKeyData read(InputStream is, ECCurveType curve) throws IOException {
		BigInteger p = PGPFileHelper.readXECPoint(is, curve);
		int len = PGPFileHelper.readScalar1(is);
		byte[] wrapped = PGPFileHelper.readBytes(is, len);
		return new PGPEdDHEncryptedSessionKeyData(p, curve, wrapped);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeXECPoint(os, p, curve);
		PGPFileHelper.writeScalar1(os, wrapped.length);
		os.write(wrapped);		
	}

	@Override
	public String toString() {
		return "PGPEdDHEncryptedSessionKeyData [p=" + p + ", wrapped="
				+ HexHelper.formatHex(wrapped) + "]";
	}
}
