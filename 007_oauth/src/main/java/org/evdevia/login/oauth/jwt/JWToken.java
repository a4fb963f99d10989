package org.evdevia.login.oauth.jwt;

/**
 * A parsed token: header values, claims, and the signature with the exact bytes it covers. The
 * arrays are stored and returned without copying.
 */
public class JWToken {
	private final String algorithm;
	private final String keyId;
	private final JWTokenClaims claimSet;
	private final byte[] signaturePayload;
	private final byte[] signature;

	public JWToken(String algorithm, String keyId, JWTokenClaims claimSet, byte[] signaturePayload, byte[] signature) {
		super();
		this.algorithm = algorithm;
		this.keyId = keyId;
		this.claimSet = claimSet;
		this.signaturePayload = signaturePayload;
		this.signature = signature;
	}


	public String getAlgorithm() {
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
