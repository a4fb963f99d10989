/*
 * Subpacket that holds the signature creation time as an Instant.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Holds the signature creation time as an Instant, converted from and to the body by the
 * PGPFileHelper instant helpers. setTimestamp lets a signer fill it in before write. timestamp is
 * null until read or set.
 */
public class PGPSignatureCreationSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private Instant timestamp;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.signatureCreationTime;
	}

	@Override
	public void read(InputStream is) throws IOException {
		timestamp = PGPFileHelper.readInstant(is);
	}

	@Override
	public long getBodySize() {
		// A fixed 4-octet body. writeInstant must emit exactly 4 octets, or a header built from
		// this size would disagree with the body.
		return 4;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeInstant(os, timestamp);
	}

	public Instant getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Instant timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "\n  PGPSignatureCreationSubpacket " + timestamp;
	}
}
