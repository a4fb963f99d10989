/*
 * Subpacket with the fingerprint (version and hash) of the signing key.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPKeyHash;

/**
 * Carries the issuer fingerprint body as a PGPKeyHash. PGPKeyHash itself reads and writes it, and
 * keyHash stays null until read or setKeyHash runs.
 */
public class PGPIssuerFingerprintSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private PGPKeyHash keyHash;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.issuerFingerprint;
	}

	public PGPKeyHash getKeyHash() {
		return keyHash;
	}

	public void setKeyHash(PGPKeyHash keyHash) {
		this.keyHash = keyHash;
	}

	@Override
	public void read(InputStream is) throws IOException {
		keyHash = PGPKeyHash.read(is);
	}

	@Override
	public long getBodySize() {
		// The body is one leading octet plus the getLength() hash bytes. This must equal what
		// keyHash.write emits, or a header built from this size would not match the body.
		return 1 + keyHash.getLength();
	}

	@Override
	public void write(OutputStream os) throws IOException {
		keyHash.write(os);
	}

	@Override
	public String toString() {
		return "\n  PGPIssuerFingerprintSubpacket " + keyHash;
	}
}
