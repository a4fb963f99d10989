/*
 * Holds the ephemeral point and the wrapped session key for ECDH on Weierstrass curves, as
 * produced by PGPCryptor.encryptAES256Key or parsed by read. Each key-dependent method first runs
 * checkKey, which rejects keys of another type, flavor or curve and yields the curve's prime
 * length in bytes for sizing. encodeECPoint and decodeECSharedSecret convert between the point and
 * byte forms that have one prefix byte and two coordinates. write emits the fields in the order
 * read consumes them.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.evdevia.login.pgp.ECCurveFlavor;
import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPECDHEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final ECPoint p;
	private final ECCurveType curve;
	private final byte[] wrapped;
	
	public PGPECDHEncryptedSessionKeyData(ECPoint p, ECCurveType curve, byte[] wrapped) {
		super();
		this.p = p;
		this.curve = curve;
		this.wrapped = wrapped;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.ECDH;
	}

	/**
	 * Curves are compared by reference, so the key's curve must be the very object stored at
	 * construction.
	 */
	private int checkKey(PGPPublicKey key) {
		if (key.getKeyType() != PGPPublicKeyType.ECDH || key.getCurve() == null || key.getCurve().getFlavor() != ECCurveFlavor.Weierstrass)
			throw new IllegalArgumentException("Given public key is not a Weiserstrass key."); 
		if (key.getCurve() != this.curve)
			throw new IllegalArgumentException("Given public key has curve [" + key.getCurve() + "] different from [" + this.curve + "].");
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
		// One prefix byte plus two n-byte coordinates, so n = 32 gives 65 bytes.
		byte[] ret = new byte[2*n + 1];
		PGPFileHelper.putECPoint(p, ret, 0, n);
		return ret;
	}

	@Override
	public byte[] decodeECSharedSecret(PGPPublicKey key, byte[] encoded) {
		int n = checkKey(key);
		// Accepts only a 0x04 prefix and exactly 2n+1 bytes, and returns the first n-byte
		// coordinate after the prefix. For n = 32 that is bytes 1 to 32 of 65.
		if (encoded[0] != 0x04 || encoded.length != 2*n + 1)
			throw new IllegalStateException("PKDECRYPT did not return a valid shared ECDH secret.");
		return Arrays.copyOfRange(encoded, 1, 1+n);
	}
	

	public ECPoint getP() {
		return p;
	}

	/**
	 * Reads the point, then a length via readScalar1, then that many wrapped bytes; write emits
	 * the same three fields in the same order.
	 */
	public static PGPEncryptedSessionKeyData read(InputStream is, ECCurveType curve) throws IOException {
		ECPoint p = PGPFileHelper.readECPoint(is, curve);
		int len = PGPFileHelper.readScalar1(is);
		byte[] wrapped = PGPFileHelper.readBytes(is, len);
		return new PGPECDHEncryptedSessionKeyData(p, curve, wrapped);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeECPoint(os, p, curve);
		PGPFileHelper.writeScalar1(os, wrapped.length);
		os.write(wrapped);		
	}

	@Override
	public String toString() {
		return "PGPECDHEncryptedSessionKeyData [p=" + p.getAffineX() + "/" + p.getAffineY() + ", wrapped="
				+ HexHelper.formatHex(wrapped) + "]";
	}
}
