/*
 * Maps hash algorithm tags to enum constants with their digest length in bytes, and reads or
 * writes a tag as a single byte.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public enum PGPHashAlgorithm implements Tagged {
	MD5(1, 16),
	SHA1(2, 20),
	RIPEMD160(3, 20),
	SHA256(8, 32),
	SHA384(9, 48),
	SHA512(10, 64),
	SHA224(11, 28),
	;

	private final int tag;
	private final int hashLength;

	PGPHashAlgorithm(int tag, int hashLength) {
		this.tag = tag;
		this.hashLength = hashLength;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public int getHashLength() {
		return hashLength;
	}

	/**
	 * Declared after the constants, so all of them exist when this initializer indexes them by
	 * tag.
	 */
	private static final Map<Integer, PGPHashAlgorithm> hashesByTag = Tagged.makeTagMap(PGPHashAlgorithm.class);

	public static PGPHashAlgorithm getByTag(int tag) {
		PGPHashAlgorithm ret = hashesByTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP secret key type tag [" + tag + "].");
		return ret;
	}

	public static PGPHashAlgorithm read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		// OutputStream.write keeps only the low eight bits, so tags must stay below 256.
		os.write(tag);
	}
}
