/*
 * Verifies a WebAuthn assertion against the stored registration for its credential ID. The factory
 * must be set before use. It supplies the attested authenticator data, whose RP ID hash must equal
 * the asserted one and whose credential public key checks the signature. Any failure throws
 * SecurityException. On success the stored attested data is returned, not the freshly parsed data.
 */
package org.evdevia.login.jbo.u2f.impl;

import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.common.PubKeyInfo;
import org.evdevia.login.jbo.u2f.AssertionValidator;
import org.evdevia.login.jbo.u2f.AttestedCredentialData;
import org.evdevia.login.jbo.u2f.AuthenticatorAssertionResponse;
import org.evdevia.login.jbo.u2f.AuthenticatorData;
import org.evdevia.login.jbo.u2f.AuthenticatorDataFactory;
import org.evdevia.login.jbo.u2f.PublicKeyCredential;

public class AssertionValidatorImpl implements AssertionValidator {
	private AuthenticatorDataFactory authenticatorDataFactory;

	@Override
	public AuthenticatorData validateAssertion(PublicKeyCredential assertionCredential) throws Exception {
		byte[] credentialId = assertionCredential.getId();
		// The response must be an assertion response; any other type fails with
		// ClassCastException.
		AuthenticatorAssertionResponse resp = (AuthenticatorAssertionResponse) assertionCredential.getResponse();
		AuthenticatorData assertedData = resp.parseAuthenticatorData();
		AuthenticatorData attestedData = authenticatorDataFactory.getAuthenticatorData(credentialId);
		if (attestedData == null) {
			throw new SecurityException("Cannot find an attestion for credential ID [" 
					+ Helpers.formatHex(credentialId) + "].");
		}
		// Comparing the hashes ties the assertion to the same relying party the credential was
		// registered for.
		if (!Arrays.equals(assertedData.getRpIdHash(), attestedData.getRpIdHash())) {
			throw new SecurityException("Relaying party hashes mismatch for credential ID ["
					+ Helpers.formatHex(credentialId) + "].");
		}
		AttestedCredentialData attestedCredentialData = attestedData.getAttestedCredentialData();
		PubKeyInfo pubKey = attestedCredentialData.getCredentialPublicKey();
		
		// For credential type "pubkey", let hash be the result of computing a hash over the message 
		// byte array from the clientDataJSON property of credential's response attribute using SHA-256.
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] clientDataHash = sha256.digest(resp.getClientData());
		
		// The signed message is the raw authenticator data followed by the SHA-256 of the client
		// data, so the two update calls must stay in this order.
		Signature sig = Signature.getInstance(pubKey.getJceAlgorithm());
		sig.initVerify(pubKey.getPublicKey());
		sig.update(resp.getAuthenticatorData());
		sig.update(clientDataHash);
		boolean result = sig.verify(resp.getSignature());
		if (!result) {
			throw new SecurityException("Signatre validation failed for credential ID [" 
					+ Helpers.formatHex(credentialId) + "] and public key [" + pubKey + "].");
		}
		return attestedData;
	}

	public void setAuthenticatorDataFactory(AuthenticatorDataFactory authenticatorDataFactory) {
		this.authenticatorDataFactory = authenticatorDataFactory;
	}
}
