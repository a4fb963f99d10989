/*
 * A public key whose binding to its user ID was verified, with the usages it was certified for and
 * the time it expires.
 */
package org.evdevia.login.pgp;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public abstract class PGPVerifiedKey {
	private final PGPPublicKey publicKey;
	private final Set<PGPKeyFlags> keyFlags;

	protected PGPVerifiedKey(PGPPublicKey publicKey, Set<PGPKeyFlags> keyFlags) {
		this.publicKey = publicKey;
		this.keyFlags = Collections.unmodifiableSet(keyFlags);
	}

	public PGPPublicKey getPublicKey() {
		return publicKey;
	}

	public Set<PGPKeyFlags> getKeyFlags() {
		return keyFlags;
	}

	public abstract Instant getExpiry();
}
