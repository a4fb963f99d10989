/*
 * Checks a signature over a hash that OpenPGP computed already: RSA as PKCS #1 v1.5 over the
 * hash's DigestInfo (RFC 4880, 5.2.2), ECDSA over the hash itself, EdDSA with the hash as message.
 */
package org.evdevia.login.pgp.sign;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import org.evdevia.login.pgp.PGPHashAlgorithm;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.sub.PGPSignatureData;

public final class PGPSigner {
	/** The DER prefix of the DigestInfo of each hash (RFC 4880, 5.2.2). */
	private static final Map<PGPHashAlgorithm, byte[]> DIGEST_INFO_PREFIXES = Map.of(
			PGPHashAlgorithm.SHA1, HexFormat.of().parseHex("3021300906052b0e03021a05000414"),
			PGPHashAlgorithm.SHA224, HexFormat.of().parseHex("302d300d06096086480165030402040500041c"),
			PGPHashAlgorithm.SHA256, HexFormat.of().parseHex("3031300d060960864801650304020105000420"),
			PGPHashAlgorithm.SHA384, HexFormat.of().parseHex("3041300d060960864801650304020205000430"),
			PGPHashAlgorithm.SHA512, HexFormat.of().parseHex("3051300d060960864801650304020305000440"));

	private PGPSigner() {
	}

	/**
	 * A well-formed signature that does not match returns false; the key types RSAencrypt,
	 * ElGamal, DSA and ECDH reach default and throw NoSuchAlgorithmException.
	 */
	public static boolean verifyHashSignature(PGPPublicKey key, PGPHashAlgorithm hashAlgorithm, byte[] hash, PGPSignatureData signatureData)
			throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
		final Signature sig;
		byte[] message = hash;
		switch (key.getKeyType()) {
		case RSA:
		case RSAsign: {
			// RSA can check only the five hashes in DIGEST_INFO_PREFIXES; any other yields null
			// and throws.
			final byte[] prefix = DIGEST_INFO_PREFIXES.get(hashAlgorithm);
			if (prefix == null)
				throw new NoSuchAlgorithmException("No DigestInfo for hash [" + hashAlgorithm + "].");
			// The message is the prefix followed by the hash: for SHA-256, 19 prefix bytes and 32
			// hash bytes make 51.
			message = Arrays.copyOf(prefix, prefix.length + hash.length);
			System.arraycopy(hash, 0, message, prefix.length, hash.length);
			// NONEwithRSA pads the given bytes with PKCS #1 v1.5 without hashing them, so the
			// DigestInfo has to be built here.
			sig = Signature.getInstance("NONEwithRSA");
			break;
		}
		case ECDSA:
			// NONEwithECDSA takes the already computed hash as it is.
			sig = Signature.getInstance("NONEwithECDSA");
			break;
		case EdDSA:
			// EdDSA hashes internally, so the OpenPGP hash goes in as the message, and the key's
			// curve supplies the algorithm name.
			sig = Signature.getInstance(key.getCurve().getJceName());
			break;
		default:
			throw new NoSuchAlgorithmException("Unsupported signature key type [" + key.getKeyType() + "].");
		}
		sig.initVerify(key.getJcePublicKey());
		sig.update(message);
		return sig.verify(signatureData.getJceSignature(key));
	}
}
