package org.evdevia.login.oauth.jwt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.evdevia.util.datetime.ISO8601Format;
import org.evdevia.util.datetime.UtcTimestamp;

public class Helpers {

	private static final Map<String, String> JCE_ALGORITHM_NAMES;
	private static final Map<String, String> JWK_ALGORITHM_NAMES;
	private static final Map<String, String> JCE_HASH_NAMES;

	static {
		JCE_ALGORITHM_NAMES = new HashMap<String, String>();
		JCE_ALGORITHM_NAMES.put("RS256", "SHA256withRSA"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("RS384", "SHA384withRSA"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("RS512", "SHA512withRSA"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("PS256", "SHA256withRSAandMGF1"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("PS384", "SHA384withRSAandMGF1"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("PS512", "SHA512withRSAandMGF1"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("ES256", "SHA256withECDSA"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("ES384", "SHA384withECDSA"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_ALGORITHM_NAMES.put("ES512", "SHA512withECDSA"); //$NON-NLS-1$ //$NON-NLS-2$

		// Inverse of JCE_ALGORITHM_NAMES. Both maps must gain or lose entries together.
		JWK_ALGORITHM_NAMES = new HashMap<String, String>();
		JWK_ALGORITHM_NAMES.put("SHA256withRSA", "RS256"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA384withRSA", "RS384"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA512withRSA", "RS512"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA256withRSAandMGF1", "PS256"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA384withRSAandMGF1", "PS384"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA512withRSAandMGF1", "PS512"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA256withECDSA", "ES256"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA384withECDSA", "ES384"); //$NON-NLS-1$ //$NON-NLS-2$
		JWK_ALGORITHM_NAMES.put("SHA512withECDSA", "ES512"); //$NON-NLS-1$ //$NON-NLS-2$

		JCE_HASH_NAMES = new HashMap<String, String>();
		JCE_HASH_NAMES.put("SHA256withRSA", "SHA-256"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA384withRSA", "SHA-384"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA512withRSA", "SHA-512"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA256withRSAandMGF1", "SHA-256"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA384withRSAandMGF1", "SHA-384"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA512withRSAandMGF1", "SHA-512"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA256withECDSA", "SHA-256"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA384withECDSA", "SHA-384"); //$NON-NLS-1$ //$NON-NLS-2$
		JCE_HASH_NAMES.put("SHA512withECDSA", "SHA-512"); //$NON-NLS-1$ //$NON-NLS-2$

	}

	public static final byte[] parseBase64(String b64String) {
		// Turns the URL-safe alphabet back into the standard one and restores the padding that JWT
		// strips. Example: "AQ" (length 2) becomes "AQ==". A length of 1 modulo 4 is not valid
		// Base64 and is passed on unchanged.
		String x = b64String.replace('-', '+').replace('_', '/');
		switch (x.length() % 4) {
			case 0:
				break;
			case 2:
				x = x + "=="; // 1 byte less than full 24 bit triplet.
				break;
			case 3:
				x = x + "="; // 2 bytes less than full 24 bit triplet.
				break;
			default:
				break;
		}
		return Base64.decodeBase64(x);
	}

	public static final BigInteger parsePositiveBigInt(String b64String) {
		// Signum 1 keeps a set top bit from being read as negative, as JWK key numbers are
		// unsigned.
		return new BigInteger(1, parseBase64(b64String));
	}

	public static final String formatBase64(byte[] data) {
		if (data == null)
			return null;
		return Base64.encodeBase64URLSafeString(data);
	}

	/**
	 * BigInteger.toByteArray adds a leading zero byte when the top bit is set, so it is stripped
	 * to get the unsigned big-endian form. Example: 255 gives 00 FF, written as FF, "_w". Zero
	 * gives an empty array.
	 */
	public static final String formatPositiveBigInt(BigInteger bi) {
		byte[] data = bi.toByteArray();
		if (data[0] == 0) {
			return formatBase64(Arrays.copyOfRange(data, 1, data.length));
		}
		return formatBase64(data);
	}

	public static final String[] parseScope(String scope) {
		if (scope == null) {
			return new String[0];
		}
		scope = scope.trim();
		if (scope.isEmpty()) {
			return new String[0];
		}
		// Sorted so that scopes given in any order compare equal. Duplicates are kept.
		String[] rv = scope.split("\\s+"); //$NON-NLS-1$
		Arrays.sort(rv);
		return rv;
	}

	/**
	 * OAuth 2.0 Message signatures use dot-separated Base64 coded strings in
	 * different places. This method parses a given token value to its raw
	 * parts.
	 * 
	 * @param tokenString The dot-separated token.
	 * @param limit The maximum number of parts allowed.
	 * @return Array with token parts
	 * @throws IllegalArgumentException If the token has more than
	 *                                  <code>limit</code> parts.
	 */
	public static final byte[][] splitToken(String tokenString, int limit) {
		// Holds at most limit parts, so limit must be at least 1. Example: "a.b.c" with limit 3
		// gives three parts, while limit 2 throws at the second dot.
		String[] parts = new String[limit];
		int nparts = 0;
		int lastPos = 0;
		for (int i = 0; i < tokenString.length(); ++i) {
			if (tokenString.charAt(i) == '.') {
				parts[nparts] = tokenString.substring(lastPos, i);
				if (++nparts >= limit) {
					throw new IllegalArgumentException("Token contains more than [" + limit + "] parts."); //$NON-NLS-1$ //$NON-NLS-2$
				}
				lastPos = i + 1;
			}
		}
		// The text after the last dot is always a part. An empty token gives one empty part, and a
		// trailing dot gives an empty last part.
		parts[nparts] = tokenString.substring(lastPos);
		nparts++;

		byte[][] ret = new byte[nparts][];
		for (int i = 0; i < nparts; ++i) {
			ret[i] = parseBase64(parts[i]);
		}
		return ret;
	}

	public static final byte[] getSha1Fingerprint(Certificate cert) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			md.update(cert.getEncoded());
			return md.digest();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Could not generate SHA-1 tumbprint for X-509 certificate.", e); //$NON-NLS-1$
		}
	}

	public static final byte[] getSha256Fingerprint(Certificate cert) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			md.update(cert.getEncoded());
			return md.digest();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Could not generate SHA-256 tumbprint for X-509 certificate.", e); //$NON-NLS-1$
		}
	}

	public static final boolean pubKeysAreEqual(PublicKey a, PublicKey b) {
		if (a == null) {
			return b == null;
		}
		if (b == null) {
			return false;
		}
		// Keys are compared by their encoded form, not by object identity. Two nulls count as
		// equal.
		return Arrays.equals(a.getEncoded(), b.getEncoded());
	}

	public static final String getJceAlgorithmName(String jsonAlgorithm) {
		// Unknown names give null.
		return JCE_ALGORITHM_NAMES.get(jsonAlgorithm);
	}

	public static final String getJwkAlgorithmName(String jceAlgorithm) {
		return JWK_ALGORITHM_NAMES.get(jceAlgorithm);
	}

	public static final String getJceHashName(String jceAlgorithm) {
		return JCE_HASH_NAMES.get(jceAlgorithm);
	}

	public static final String formatTimeStamp(Long millis) {
		if (millis == null)
			return null;
		return new UtcTimestamp(TimeZone.getDefault(), millis).toString(ISO8601Format.DATETIME_FORMAT);
	}
}
