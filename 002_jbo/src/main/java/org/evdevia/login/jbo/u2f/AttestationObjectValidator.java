/*
 * Contract for validating attestation, either from client data bytes with an attestation object or
 * from a whole PublicKeyCredential.
 */
package org.evdevia.login.jbo.u2f;

public interface AttestationObjectValidator {
  AttestationResult validateAttestation(final byte[] cdj, final AttestationObject ao) throws Exception;
  AttestationResult validateAttestation(final PublicKeyCredential pkc) throws Exception;
}
