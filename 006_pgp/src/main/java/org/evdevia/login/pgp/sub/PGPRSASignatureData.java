/*
 * An RSA signature: the MPI m^d mod n.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Holds an RSA signature as a single MPI, read and written with the PGPFileHelper MPI helpers. For
 * JCE verification it is sized to the key's modulus. getFormat reports RSA even when the data was
 * read for an RSAsign key.
 */
public class PGPRSASignatureData extends PGPSignatureData {
	private static final long serialVersionUID = 1L;

	private final BigInteger s;

	public PGPRSASignatureData(BigInteger s) {
		this.s = s;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return PGPPublicKeyType.RSA;
	}

	/** The value as unsigned bytes of the modulus length, as the JCE expects. */
	@Override
	public byte[] getJceSignature(PGPPublicKey key) {
		// The key must hold an RSAPublicKey, or the cast throws ClassCastException. A 2048-bit
		// modulus gives (2048 + 7) / 8 = 256, so an s with leading zero bytes is brought back to
		// 256 bytes.
		final int n = (((RSAPublicKey) key.getJcePublicKey()).getModulus().bitLength() + 7) / 8;
		return PGPFileHelper.padBigInteger(s, n);
	}

	public static PGPRSASignatureData read(InputStream is) throws IOException {
		return new PGPRSASignatureData(PGPFileHelper.readMPI(is));
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeMPI(os, s);
	}

	@Override
	public String toString() {
		return "PGPRSASignatureData [s=" + s + "]";
	}
}
