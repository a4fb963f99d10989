/*
 * Pairs a credential ID with the authenticator's response, and toString prints the ID as hex. Both
 * values are stored as given, with no null checks.
 */
package org.evdevia.login.jbo.u2f;

import org.evdevia.login.jbo.common.Helpers;

public class PublicKeyCredential {
	private final byte[] id;
	private final AuthenticatorResponse response;

	public PublicKeyCredential(byte[] id, AuthenticatorResponse response) {
		this.id = id;
		this.response = response;
	}

	public byte[] getId() {
		return id;
	}

	public AuthenticatorResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "PublicKeyCredential [id=" + Helpers.formatHex(id) + ", response=" + response + "]";
	}
}
