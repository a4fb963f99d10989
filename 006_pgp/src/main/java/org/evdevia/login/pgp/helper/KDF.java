/*
 * The key derivation function of ECDH in OpenPGP (RFC 6637, 7): the hash of the counter 1 (four
 * octets), the shared secret and the parameter block, cut to the key length.
 */
package org.evdevia.login.pgp.helper;

import java.security.MessageDigest;
import java.util.Arrays;

public final class KDF {
	private KDF() {
	}

	public static byte[] kdm(final MessageDigest md, final byte[] sharedSecret, final int keyLength, final byte[] params) {
		md.reset();
		md.update(new byte[] { 0, 0, 0, 1 });
		md.update(sharedSecret);
		md.update(params);
		final byte[] hash = md.digest();
		if (keyLength > hash.length)
			throw new IllegalArgumentException("Key length [" + keyLength + "] exceeds the hash length [" + hash.length + "].");
		return Arrays.copyOf(hash, keyLength);
	}
}
