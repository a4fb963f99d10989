/*
 * Static conversion helpers for base64 and base64url decoding, unsigned big-integer encoding,
 * scope splitting, dotted token splitting, certificate fingerprints and public key comparison.
 * None of them keep state.
 */
package org.evdevia.login.jbo.common;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

public class Helpers {

	/**
	 * Accepts base64url or standard base64, padded or not: the URL alphabet is mapped to the
	 * standard one and missing padding is added, so a 22-character input gets "==" and a
	 * 23-character one gets "=". A length of 1 mod 4 is left for the decoder to reject.
	 */
	public static final byte[] parseBase64(String b64String) {
		String x = b64String.replace('-', '+').replace('_', '/');
		switch (x.length() % 4) {
		case 2:
			x = x + "==";
			break;
		case 3:
			x = x + "=";
			break;
		}
		return Base64.getDecoder().decode(x);
	}

	public static final BigInteger parsePositiveBigInt(final String b64String) {
		return new BigInteger(1, parseBase64(b64String));
	}

	/**
	 * Encodes with the URL-safe alphabet and keeps the "=" padding.
	 */
	public static final String formatBase64(final byte[] data) {
		if (data == null) {
			return null;
		} else {
			return Base64.getUrlEncoder().encodeToString(data);
		}
	}

	public static final String formatHex(final byte[] data) {
		if (data == null) {
			return null;
		} else {
			return HexFormat.of().formatHex(data);
		}
	}

	public static final String formatPositiveBigInt(final BigInteger bi) {
		byte[] data = bi.toByteArray();
		// toByteArray prepends a zero sign byte when the top bit is set, so 128 becomes 00 80,
		// which is trimmed to 80.
		if (data[0] == 0) {
			// Skip zero byte
			return formatBase64(Arrays.copyOfRange(data, 1, data.length));
		} else {
			return formatBase64(data);
		}
	}

	public static final String[] parseScope(String scope) {
		if (scope == null) {
			return new String[0];
		} else {
			final String trimmed = scope.trim();
			if (trimmed.isEmpty()) {
				return new String[0];
			}
			// Sorting makes two scope strings with the same words in any order compare equal;
			// duplicates are kept.
			final String[] scopes = trimmed.split("\\s+");
			Arrays.sort(scopes);
			return scopes;
		}
	}

	/**
	 * Allows at most limit - 1 dots: with limit 3, "a.b.c" gives three decoded parts, and a third
	 * dot throws before any decoding happens.
	 */
	public static final byte[][] splitToken(String tokenString, int limit) {
		final String[] parts = new String[limit];
		int nparts = 0;
		int lastPos = 0;
		for (int i = 0; i < tokenString.length(); i++) {
			if (tokenString.charAt(i) == '.') {
				parts[nparts] = tokenString.substring(lastPos, i);
				if (++nparts >= limit) {
					throw new IllegalArgumentException("Token contains more than [" + limit + "] parts.");
				}
				lastPos = i + 1;
			}
		}
		parts[nparts] = tokenString.substring(lastPos);
		++nparts;

		final byte[][] ret = new byte[nparts][];
		for (int i = 0; i < nparts; i++) {
			ret[i] = parseBase64(parts[i]);
		}
		return ret;
	}

	/**
	 * Both fingerprints hash the certificate's DER encoding, and any failure is rethrown as
	 * IllegalArgumentException.
	 */
	public static final byte[] getSha1Fingerprint(Certificate cert) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(cert.getEncoded());
			return md.digest();
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not generate SHA-1 tumbprint for X-509 certificate.", e);
		}
	}

	public static final byte[] getSha256Fingerprint(Certificate cert) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(cert.getEncoded());
			return md.digest();
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not generate SHA-256 tumbprint for X-509 certificate.", e);
		}
	}

	/**
	 * Compares the encoded forms of the keys; two nulls count as equal.
	 */
	public static final boolean pubKeysAreEqual(PublicKey a, PublicKey b) {
		if (a == null) {
			return b == null;
		}
		if (b == null) {
			return false;
		}
		return Arrays.equals(a.getEncoded(), b.getEncoded());
	}
}
