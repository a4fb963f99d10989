/*
 * Keeps session key data as raw bytes together with its declared key type, for cases where the
 * base read does not parse it. write returns the bytes unchanged, so parsing and writing
 * round-trip. All three key-dependent operations throw UnsupportedOperationException.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.HexHelper;

public class PGPUnparsedEncryptedSessionKeyData extends PGPEncryptedSessionKeyData {
	private final PGPPublicKeyType type;
	private final byte[] encrypted;
	
	public PGPUnparsedEncryptedSessionKeyData(PGPPublicKeyType type, byte[] encrypted) {
		this.type = type;
		this.encrypted = encrypted;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return type;
	}

	@Override
	public byte[] getWrapped(PGPPublicKey key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] encodeECPoint(PGPPublicKey key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] decodeECSharedSecret(PGPPublicKey key, byte[] encoded) {
		throw new UnsupportedOperationException();
	}
	
	public byte[] getEncrypted() {
		return encrypted;
	}
	public static PGPEncryptedSessionKeyData read(InputStream is, PGPPublicKeyType type) throws IOException {
		// Takes every remaining byte of the stream, so the stream should end where this data ends.
		byte[] encrypted = is.readAllBytes();
		return new PGPUnparsedEncryptedSessionKeyData(type, encrypted);
	}
	
	@Override
	public void write(OutputStream os) throws IOException {
		os.write(encrypted);
	}

	@Override
	public String toString() {
		return "PGPUnparsedEncryptedSessionKeyData [" + HexHelper.formatHex(encrypted) + "]";
	}
}
