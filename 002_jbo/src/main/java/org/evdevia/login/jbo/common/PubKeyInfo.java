/*
 * Holds a public key with its key ID, key type, curve, algorithm and permitted operations, all set
 * at construction; the operations array is stored and returned as given.
 */
package org.evdevia.login.jbo.common;

import java.security.PublicKey;
import java.util.Arrays;

public class PubKeyInfo {
	private final String keyId;
	private final KeyType keyType;
	private final CurveType curve;
	private final Algorithm algorithm;
	private final KeyOperation[] keyOperations;
	private final PublicKey publicKey;

	public PubKeyInfo(String keyId, KeyType keyType, CurveType curve, Algorithm algorithm,
			KeyOperation[] keyOperations, PublicKey publicKey) {
		this.keyId = keyId;
		this.keyType = keyType;
		this.curve = curve;
		this.algorithm = algorithm;
		this.keyOperations = keyOperations;
		this.publicKey = publicKey;
	}

	public String getKeyId() {
		return keyId;
	}

	public KeyType getKeyType() {
		return keyType;
	}

	public CurveType getCurve() {
		return curve;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	/**
	 * Returns the algorithm's JCE name, or for EdDSA the curve's JWK name, Ed25519 or Ed448, which
	 * Java also accepts as signature names; the result is null if neither is set.
	 */
	public String getJceAlgorithm() {
		String ret = algorithm.getJceName();
		if (ret == null && curve != null) {
			ret = curve.getJwkType();
		}
		return ret;
	}

	public KeyOperation[] getKeyOperations() {
		return keyOperations;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public String toString() {
		return "PubKeyInfo [keyId=" + keyId + ", keyType=" + keyType + ", curve=" + curve + ", algorithm=" + algorithm
				+ ", keyOperations=" + Arrays.toString(keyOperations) + ", publicKey=" + publicKey + "]";
	}
}
