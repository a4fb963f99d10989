/*
 * The algorithm-specific values of a signature packet (RFC 4880, 5.2.3): read for the signature's
 * public key algorithm, written back, and turned into the form a JCE verifier takes.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.stream.PGPPacketException;

public abstract class PGPSignatureData implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract PGPPublicKeyType getFormat();

	/** The signature as java.security.Signature verifies it for the key. */
	public abstract byte[] getJceSignature(PGPPublicKey key);

	public abstract void write(OutputStream os) throws IOException;

	public static PGPSignatureData read(InputStream is, PGPPublicKeyType keyType) throws IOException {
		switch (keyType) {
		case RSA:
		case RSAsign:
			return PGPRSASignatureData.read(is);
		case DSA:
		case ECDSA:
			return PGPDSASignatureData.read(is, keyType);
		case EdDSA:
			return PGPEdDSASignatureData.read(is);
		default:
			throw new PGPPacketException("Unsupported signature algorithm [" + keyType + "].");
		}
	}
}
