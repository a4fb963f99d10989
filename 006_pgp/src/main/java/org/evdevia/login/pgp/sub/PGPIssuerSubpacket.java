/*
 * Subpacket with the key ID of the signing key.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPKeyId;

/**
 * Carries the issuer subpacket body as a PGPKeyId, which reads and writes itself. keyId is null
 * until read or setKeyId runs, and write needs it set.
 */
public class PGPIssuerSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private PGPKeyId keyId;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.issuer;
	}

	public PGPKeyId getKeyId() {
		return keyId;
	}

	public void setKeyId(PGPKeyId keyId) {
		this.keyId = keyId;
	}

	@Override
	public void read(InputStream is) throws IOException {
		keyId = PGPKeyId.read(is);
	}

	@Override
	public long getBodySize() {
		// Fixed at 8 octets for the key ID. keyId.write must emit exactly that many, or a header
		// built from this size would misframe the body.
		return 8;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		keyId.write(os);
	}

	@Override
	public String toString() {
		return "\n  PGPIssuerSubpacket " + keyId;
	}
}
