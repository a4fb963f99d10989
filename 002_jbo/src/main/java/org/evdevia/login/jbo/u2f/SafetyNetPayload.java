package org.evdevia.login.jbo.u2f;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The payload of an Android SafetyNet attestation response: the nonce it vouches for and how the
 * device was evaluated (e.g. "BASIC,HARDWARE_BACKED").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SafetyNetPayload {
	private byte[] nonce;
	private String evaluationType;

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public String getEvaluationType() {
		return evaluationType;
	}

	public void setEvaluationType(String evaluationType) {
		this.evaluationType = evaluationType;
	}
}
