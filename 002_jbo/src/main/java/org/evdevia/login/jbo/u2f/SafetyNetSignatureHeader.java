package org.evdevia.login.jbo.u2f;

import java.security.cert.X509Certificate;

import org.evdevia.login.jbo.common.Algorithm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JWS header of an Android SafetyNet attestation response: algorithm and certificate chain.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SafetyNetSignatureHeader {
	private Algorithm alg;
	private X509Certificate[] x5c;

	public Algorithm getAlg() {
		return alg;
	}

	public void setAlg(Algorithm alg) {
		this.alg = alg;
	}

	public X509Certificate[] getX5c() {
		return x5c;
	}

	public void setX5c(X509Certificate[] x5c) {
		this.x5c = x5c;
	}
}
