package org.evdevia.login.jbo.u2f;

/**
 * The response to a credential creation: client data and the CBOR attestation object.
 */
public class AuthenticatorAttestationResponse extends AuthenticatorResponse {
	private final byte[] attestationObject;

	public AuthenticatorAttestationResponse(byte[] clientData, byte[] attestationObject) {
		super(clientData);
		this.attestationObject = attestationObject;
	}

	public AttestationObject parseAttestationObject() throws Exception {
		return AttestationObject.parse(attestationObject);
	}
}
