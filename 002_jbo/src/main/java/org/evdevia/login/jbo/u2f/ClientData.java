package org.evdevia.login.jbo.u2f;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The client data a browser passed to the authenticator (clientDataJSON): type
 * ("webauthn.create" or "webauthn.get"), challenge, origin and crossOrigin.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientData {
	private String type;
	private byte[] challenge;
	private String origin;
	private Boolean crossOrigin;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getChallenge() {
		return challenge;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public Boolean getCrossOrigin() {
		return crossOrigin;
	}

	public void setCrossOrigin(Boolean crossOrigin) {
		this.crossOrigin = crossOrigin;
	}
}
