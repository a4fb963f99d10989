package org.evdevia.login.jbo.u2f;

/**
 * The response to a credential request: client data, authenticator data, the signature over both
 * and the user handle.
 */
public class AuthenticatorAssertionResponse extends AuthenticatorResponse {
	private final byte[] authenticatorData;
	private final byte[] signature;
	private final byte[] userHandle;

	public AuthenticatorAssertionResponse(byte[] clientData, byte[] authenticatorData, byte[] signature, byte[] userHandle) {
		super(clientData);
		this.authenticatorData = authenticatorData;
		this.signature = signature;
		this.userHandle = userHandle;
	}

	public byte[] getAuthenticatorData() {
		return authenticatorData;
	}

	public AuthenticatorData parseAuthenticatorData() throws Exception {
		return AuthenticatorData.parse(authenticatorData);
	}

	public byte[] getSignature() {
		return signature;
	}

	public byte[] getUserHandle() {
		return userHandle;
	}
}
