package org.evdevia.login.jbo.u2f;

/**
 * The authenticator's response in a PublicKeyCredential, with the client data it signed.
 */
public abstract class AuthenticatorResponse {
	private final byte[] clientData;

	protected AuthenticatorResponse(byte[] clientData) {
		this.clientData = clientData;
	}

	/** The clientDataJSON bytes. */
	public byte[] getClientData() {
		return clientData;
	}
}
