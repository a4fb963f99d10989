/*
 * Subpacket with the key's validity period after its creation.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Holds the key expiration subpacket as a Duration, converted from and to the body by the
 * PGPFileHelper duration helpers. duration is null until read runs, and there is no setter.
 */
public class PGPKeyExpirationSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private Duration duration;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.keyExpirationTime;
	}

	@Override
	public void read(InputStream is) throws IOException {
		duration = PGPFileHelper.readDuration(is);
	}

	@Override
	public long getBodySize() {
		// A fixed 4-octet body. writeDuration must emit exactly 4 octets, since any length written
		// from this value frames the body.
		return 4;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeDuration(os, duration);
	}

	public Duration getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return "\n  PGPKeyExpirationSubpacket " + duration;
	}
}
