/*
 * Symmetric-key algorithms (RFC 4880, 9.2), by tag, with their key length in bytes and JCE name.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Each constant maps the symmetric-algorithm octet to a key length in bytes and the name the JCE
 * knows the cipher by.
 */
public enum PGPSecretKeyType implements Tagged {
	/**
	 * Triple DES takes 24 bytes, three 8-byte DES keys.
	 */
	TripleDES(2, 24, "DESede"),
	/**
	 * The three AES variants share the JCE name "AES"; only keyLength tells them apart, at 16, 24
	 * or 32 bytes.
	 */
	AES128(7, 16, "AES"),
	AES192(8, 24, "AES"),
	AES256(9, 32, "AES"),
	;

	private final int tag;
	private final int keyLength;
	private final String jceName;

	PGPSecretKeyType(int tag, int keyLength, String jceName) {
		this.tag = tag;
		this.keyLength = keyLength;
		this.jceName = jceName;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public String getJceName() {
		return jceName;
	}

	private static final Map<Integer, PGPSecretKeyType> byTag = Tagged.makeTagMap(PGPSecretKeyType.class);

	/**
	 * Tags 1, 3 to 6 and anything above 9 have no constant and throw IllegalArgumentException.
	 */
	public static PGPSecretKeyType getByTag(int tag) {
		PGPSecretKeyType ret = byTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP symmetric key algorithm tag [" + tag + "].");
		return ret;
	}

	/**
	 * The tag is read through PGPFileHelper.readScalar1 and resolved with getByTag, so an unknown
	 * algorithm fails at parse time.
	 */
	public static PGPSecretKeyType read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
