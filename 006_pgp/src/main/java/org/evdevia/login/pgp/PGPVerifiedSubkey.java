/*
 * A subkey whose binding signature by its identity's primary key was verified; it expires with
 * the identity.
 */
package org.evdevia.login.pgp;

import java.time.Instant;
import java.util.Set;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public class PGPVerifiedSubkey extends PGPVerifiedKey {
	private final PGPIdentity identity;

	public PGPVerifiedSubkey(PGPIdentity identity, PGPPublicSubkey publicKey, Set<PGPKeyFlags> keyFlags) {
		super(publicKey, keyFlags);
		this.identity = identity;
	}

	public PGPIdentity getIdentity() {
		return identity;
	}

	@Override
	public Instant getExpiry() {
		return identity.getExpiry();
	}

	@Override
	public String toString() {
		return "PGPVerifiedSubkey [" + getPublicKey().getKeyHash() + " of " + identity.getUserId() + ", " + getKeyFlags() + "]";
	}
}
