/*
 * Holds a parsed token: its algorithm, key id, claims, the signed bytes and the signature. Both
 * byte arrays are kept and handed out as the same instances, so a change made by a caller shows
 * through in the token.
 */
package org.evdevia.login.jbo.jwt;

import org.evdevia.login.jbo.common.Algorithm;

public class JWToken {
	private final Algorithm algorithm;
	private final String keyId;
	private final JWTokenClaims claimSet;
	private final byte[] signaturePayload;
	private final byte[] signature;

	public JWToken(Algorithm algorithm, String keyId, JWTokenClaims claimSet, byte[] signaturePayload, byte[] signature) {
		super();
		this.algorithm = algorithm;
		this.keyId = keyId;
		this.claimSet = claimSet;
		this.signaturePayload = signaturePayload;
		this.signature = signature;
	}


	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public String getKeyId() {
		return keyId;
	}

	public JWTokenClaims getClaimSet() {
		return claimSet;
	}

	public byte[] getSignaturePayload() {
		return signaturePayload;
	}

	public byte[] getSignature() {
		return signature;
	}
}
