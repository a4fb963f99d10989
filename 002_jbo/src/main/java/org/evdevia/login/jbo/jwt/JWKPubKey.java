/*
 * Carries a parsed public key together with its certificate references. The constructor stores
 * every argument as given and the getters return the same references, arrays included, so a caller
 * that changes a returned array changes this object.
 */
package org.evdevia.login.jbo.jwt;

import java.security.cert.Certificate;

import org.evdevia.login.jbo.common.PubKeyInfo;

/**
 * A public JSON Web Key: the key and, where the JWK names them, its X.509 certificate URL, chain
 * and thumbprints (SHA-1 and SHA-256).
 */
public class JWKPubKey {
	private final PubKeyInfo pubKeyInfo;
	private final String certificateUrl;
	private final Certificate[] certificateChain;
	/**
	 * Both thumbprints are kept as the byte arrays passed in. Nothing here checks their length
	 * against a digest size.
	 */
	private final byte[] certificateThumbprint;
	private final byte[] certificateThumbprintSha256;

	public JWKPubKey(PubKeyInfo pubKeyInfo, String certificateUrl, Certificate[] certificateChain, byte[] certificateThumbprint,
			byte[] certificateThumbprintSha256) {
		this.pubKeyInfo = pubKeyInfo;
		this.certificateUrl = certificateUrl;
		this.certificateChain = certificateChain;
		this.certificateThumbprint = certificateThumbprint;
		this.certificateThumbprintSha256 = certificateThumbprintSha256;
	}

	public PubKeyInfo getPubKeyInfo() {
		return pubKeyInfo;
	}

	public String getCertificateUrl() {
		return certificateUrl;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public byte[] getCertificateThumbprint() {
		return certificateThumbprint;
	}

	public byte[] getCertificateThumbprintSha256() {
		return certificateThumbprintSha256;
	}

	/**
	 * Prints only the key and URL, leaving out the chain and thumbprints.
	 */
	@Override
	public String toString() {
		return "JWKPubKey [pubKeyInfo=" + pubKeyInfo + ", certificateUrl=" + certificateUrl + "]";
	}
}
