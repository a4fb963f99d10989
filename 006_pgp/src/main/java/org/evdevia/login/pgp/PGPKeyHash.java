/*
 * Holds a PGP key fingerprint as a version number plus its raw hash bytes, and checks that the
 * length matches the version: 20 bytes for version 4 and 32 for version 5. The key id is derived
 * once, in the constructor, from the trailing eight bytes of the hash. Instances come from hex
 * text, from a stream that carries a one-byte version before the hash, or from a direct call.
 * write emits the same version-then-hash layout that read consumes. Equality and hashing use both
 * the version and the hash content.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPKeyHash {

	private final int version;
	private final byte[] hash;
	private final PGPKeyId keyId;

	public final static int getHashLength(final int version) {
		if (version == 4)
			return 20;
		else if (version == 5)
			return 32;
		else
			throw new IllegalArgumentException("Unknown PGP key hash version [" + version + "] (only 4 or 5 supported).");
	}

	public PGPKeyHash(final int version, final byte[] ba) {
		this.version = version;
		final int len = getHashLength(version);
		if (ba.length != len)
			throw new IllegalArgumentException("Invalid length [" + ba.length + "] of PGP key hash of version [" + version + "] (mus be " + len + ").");
		this.hash = ba;
		// The key id is taken from the last 8 bytes of the hash
		this.keyId = new PGPKeyId(hash, len - 8);
	}

	public final static PGPKeyHash ofHex(final String hex) {
		final byte[] hash = HexHelper.parseHex(hex);
		// The version is inferred from length alone. A 32-byte input yields version 5 and anything
		// else is tried as version 4, so a 16-byte input fails in the constructor with a version-4
		// length error.
		return new PGPKeyHash(hash.length == 32 ? 5 : 4, hash);
	}

	public int getLength() {
		return hash.length;
	}

	public ByteBuffer getHash() {
		// A direct buffer holds a copy of the hash. flip sets the position to 0 and the limit to
		// the length, so the caller can read it straight away.
		final ByteBuffer ret = ByteBuffer.allocateDirect(getLength());
		ret.put(hash);
		ret.flip();
		return ret;
	}

	public PGPKeyId getKeyId() {
		return keyId;
	}

	public String getHex() {
		return HexHelper.formatHex(hash);
	}

	@Override
	public String toString() {
		return getHex();
	}

	public static PGPKeyHash read(final InputStream is) throws IOException {
		final int version = PGPFileHelper.readScalar1(is);
		// An unsupported version byte fails in getHashLength before any hash bytes are consumed.
		final int len = getHashLength(version);
		final byte[] ba = PGPFileHelper.readBytes(is, len);
		return new PGPKeyHash(version, ba);
	}

	public void write(final OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		os.write(hash);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + version;
		result = prime * result + Arrays.hashCode(hash);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PGPKeyHash other = (PGPKeyHash) obj;
		if (version != other.version)
			return false;
		if (!Arrays.equals(hash, other.hash))
			return false;
		return true;
	}

}
