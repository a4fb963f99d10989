/*
 * Public-key algorithms (RFC 4880, 9.1; RFC 6637; EdDSA 22), by tag.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Tags are sparse (1 to 3, then 16 to 19 and 22), so lookup goes through byTag rather than
 * indexing values().
 */
public enum PGPPublicKeyType implements Tagged {
	RSA(1),
	RSAencrypt(2),
	RSAsign(3),
	ElGamal(16),
	DSA(17),
	ECDH(18),
	ECDSA(19),
	EdDSA(22),
	;

	private final int tag;

	PGPPublicKeyType(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	private static final Map<Integer, PGPPublicKeyType> byTag = Tagged.makeTagMap(PGPPublicKeyType.class);

	/**
	 * Tags 4 to 15, 20 and 21 have no constant here and throw IllegalArgumentException.
	 */
	public static PGPPublicKeyType getByTag(int tag) {
		PGPPublicKeyType ret = byTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP public key algorithm tag [" + tag + "].");
		return ret;
	}

	public static PGPPublicKeyType read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	/**
	 * The tag goes out as a single byte; OutputStream.write keeps only the low eight bits, and
	 * every tag here fits in them.
	 */
	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
