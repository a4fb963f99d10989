/*
 * AES key wrap (RFC 3394), as OpenPGP's ECDH wraps the session key (RFC 6637, 8).
 */
package org.evdevia.login.pgp.helper;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public final class AESKeyWrap {
	private AESKeyWrap() {
	}

	/** Wraps data, a multiple of 8 bytes, with the key-encryption key. */
	public static byte[] wrapKey(final byte[] data, final Key kek) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("AES/KW/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, kek);
		return cipher.doFinal(data);
	}

	/** Unwraps and checks the integrity value; a wrong key fails. */
	public static byte[] unwrapKey(final byte[] wrapped, final Key kek) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("AES/KW/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, kek);
		return cipher.doFinal(wrapped);
	}
}
