package org.evdevia.login.pgp.sign;

import org.evdevia.login.pgp.PGPHashAlgorithm;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.sub.PGPSignatureData;

/**
 * Interface to a signer (ie. a PGP private key) that can to a digital signature
 * on a small amount of data (typically about the size of a digest).
 */
public interface PGPHashSigner {

	/**
	 * Create a PGP signature packet (without the leading "version" byte).
	 * 
	 * @param publicKey     The public key belonging to the signer.
	 * @param hashAlgorithm The hash algorithm that created the data block to sign.
	 * @param data          A data block to sign.
	 */
	PGPSignatureData signHash (PGPPublicKey publicKey, PGPHashAlgorithm hashAlgorithm, byte[] data) throws Exception;

}
