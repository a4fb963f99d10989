/*
 * A PGP key ID: the last eight bytes of a key's fingerprint, as written in issuer subpackets and
 * encrypted session key packets. Equality and hashing use the eight bytes.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPKeyId {
	private final byte[] id;

	/** The eight bytes of bytes at offset. */
	public PGPKeyId(final byte[] bytes, final int offset) {
		this.id = Arrays.copyOfRange(bytes, offset, offset + 8);
	}

	public static PGPKeyId read(final InputStream is) throws IOException {
		return new PGPKeyId(PGPFileHelper.readBytes(is, 8), 0);
	}

	public void write(final OutputStream os) throws IOException {
		os.write(id);
	}

	public String getHex() {
		return HexHelper.formatHex(id);
	}

	@Override
	public String toString() {
		return getHex();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PGPKeyId && Arrays.equals(id, ((PGPKeyId) obj).id);
	}
}
