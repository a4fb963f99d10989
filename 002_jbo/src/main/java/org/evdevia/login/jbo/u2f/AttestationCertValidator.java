/*
 * Contract for attestation certificates: reading info from one certificate, validating a chain for
 * an algorithm into an AttestationResult, and validating a server chain with a
 * txnAuthExtensionUid.
 */
package org.evdevia.login.jbo.u2f;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.evdevia.login.jbo.common.Algorithm;

public interface AttestationCertValidator {
  AttestationCertInfo parseCertificate(Algorithm algorithm, X509Certificate cert)
    throws CertificateEncodingException;
  
  AttestationResult validateCertificateChain(Algorithm algorithm, X509Certificate[] cert)
    throws Exception;
  
  void validateServerCertificateChain(X509Certificate[] cert, String txnAuthExtensionUid)
    throws Exception;
}
