/*
 * Contract for decrypting a session key with a given public key, and for choosing from a vault the
 * verified keys that match a collection of key ids.
 */
package org.evdevia.login.pgp.enc;

import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;

import org.evdevia.login.pgp.PGPKeyId;
import org.evdevia.login.pgp.PGPKeyVault;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPVerifiedKey;

public interface PGPSessionKeyDecryptor {
	SecretKey decryptSessionKey(PGPPublicKey publicKey, PGPEncryptedSessionKeyData sessionKeyData) throws Exception;

	List<PGPVerifiedKey> selectKeys(PGPKeyVault vault, Collection<PGPKeyId> collection) throws Exception;
}
