package org.evdevia.login.jbo.u2f;

import java.security.cert.X509Certificate;

import org.evdevia.login.jbo.common.Algorithm;

/**
 * The attestation statement of an attestation object, in one of the formats AttestationObject
 * reads.
 */
public abstract class AttestationStatement {
	public abstract String getFormat();

	public abstract byte[] getSignature();

	/** The signature's algorithm, or null where the format fixes it. */
	public abstract Algorithm getAlgorithm();

	/** The attestation certificate first, or null for self attestation. */
	public abstract X509Certificate[] getCertificateChain();
}
