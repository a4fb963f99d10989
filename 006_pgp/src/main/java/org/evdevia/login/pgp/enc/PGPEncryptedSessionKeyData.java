/*
 * Common type for the per-algorithm session key data; its read method picks the subclass that
 * parses a stream. When there is no public key, the rest of the stream is kept unparsed. The same
 * happens, with a warning, when the key type or curve flavor has no parser.
 */
package org.evdevia.login.pgp.enc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.ECCurveFlavor;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PGPEncryptedSessionKeyData {
	private static final Logger log = LoggerFactory.getLogger(PGPEncryptedSessionKeyData.class);
	
	public abstract PGPPublicKeyType getFormat();
	
	public abstract byte[] getWrapped(PGPPublicKey key);
	public abstract byte[] encodeECPoint(PGPPublicKey key);
	public abstract byte[] decodeECSharedSecret(PGPPublicKey key, byte[] encoded);
	
	public abstract void write(OutputStream os) throws IOException;
	
	/**
	 * The keyType argument, not publicKey.getKeyType(), selects the branch. The curve comes from
	 * publicKey, and the RSA branch uses nothing else from it.
	 */
	public static PGPEncryptedSessionKeyData read(InputStream is, PGPPublicKeyType keyType, PGPPublicKey publicKey) throws IOException {
		if (publicKey == null) {
			return PGPUnparsedEncryptedSessionKeyData.read(is, keyType);
		}
		switch (keyType) {
		case RSA :
		case RSAencrypt:
			return PGPRSAEncryptedSessionKeyData.read(is);
		case ECDH:
			if (publicKey.getCurve().getFlavor() == ECCurveFlavor.EdwardsKeyAgreement)
				return PGPEdDHEncryptedSessionKeyData.read(is, publicKey.getCurve());
			else if (publicKey.getCurve().getFlavor() == ECCurveFlavor.Weierstrass)
				return PGPECDHEncryptedSessionKeyData.read(is, publicKey.getCurve());
			// An ECDH curve of any other flavor falls through to the unparsed fallback below.
			break;
		default:
			break;
		}
		log.warn("Unsupported key type [" + keyType + "] for encryption, falling back to unparsed session key data.");
		return PGPUnparsedEncryptedSessionKeyData.read(is, keyType);
	}
}
