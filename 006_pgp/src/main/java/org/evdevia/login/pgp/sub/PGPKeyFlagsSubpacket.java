/*
 * Subpacket with the usages of a key (its first octet; further octets are kept as read).
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;


/**
 * Keeps the key flags body as raw octets, so write returns every octet read. Only the first octet
 * is decoded into PGPKeyFlags, each time getFlags is called.
 */
public class PGPKeyFlagsSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private byte[] octets;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.keyFlags;
	}

	@Override
	public void read(InputStream is) throws IOException {
		octets = is.readAllBytes();
	}

	@Override
	public long getBodySize() {
		return octets.length;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		os.write(octets);
	}

	public EnumSet<PGPKeyFlags> getFlags() {
		// An empty body yields no flags. & 0xff lifts the signed byte to 0..255, so a first octet
		// of 0x83 gives certify, signature and group.
		return PGPKeyFlags.fromBits(octets.length == 0 ? 0 : octets[0] & 0xff);
	}

	@Override
	public String toString() {
		return "\n  PGPKeyFlagsSubpacket " + getFlags();
	}
}
