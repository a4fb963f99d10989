/*
 * Holds an RSA-encrypted session key as a BigInteger, read and written as an MPI. getWrapped turns
 * it back into the fixed-width ciphertext sized by the recipient's modulus. The EC methods do not
 * apply: encodeECPoint yields null, while decodeECSharedSecret throws.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPRSAEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final BigInteger encrypted;
	
	public PGPRSAEncryptedSessionKeyData(BigInteger encrypted) {
		this.encrypted = encrypted;
	}
	
	@Override
	public PGPPublicKeyType getFormat() {
		// Reports RSA even when the data was read or built for an RSAencrypt key.
		return PGPPublicKeyType.RSA;
	}
	
	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		RSAPublicKey rsa = (RSAPublicKey) key.getJcePublicKey();
		BigInteger m = rsa.getModulus();
		// The ciphertext width is the modulus length rounded up to whole bytes; for example, a
		// 2048-bit modulus gives 256. This gives back the leading zeros the BigInteger dropped.
		int nbytes = (m.bitLength() + 7)/8;
		return PGPFileHelper.padBigInteger(encrypted, nbytes);
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		// Callers get null here, whereas decodeECSharedSecret throws.
		return null;
	}
	
	@Override
	public byte[] decodeECSharedSecret(PGPPublicKey key, byte[] encoded) {
		throw new UnsupportedOperationException("RSA has no EC point decoding.");
	}
	
	public BigInteger getEncrypted() {
		return encrypted;
	}
	
	public static PGPEncryptedSessionKeyData read(InputStream is) throws IOException {
		BigInteger encrypted = PGPFileHelper.readMPI(is);
		return new PGPRSAEncryptedSessionKeyData(encrypted);
	}
	
	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeMPI(os, encrypted);
	}

	@Override
	public String toString() {
		return "PGPRSAEncryptedSessionKeyData [" + encrypted + "]";

	}
}
