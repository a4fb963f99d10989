/*
 * A user ID with its primary key, as certified by the primary key itself: the usages and
 * preferences of that certification, the expiry, and the verified subkeys.
 */
package org.evdevia.login.pgp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public class PGPIdentity extends PGPVerifiedKey {
	private final String userId;
	private final Instant expiry;
	private final List<PGPHashAlgorithm> preferredHashAlgorithms;
	private final List<PGPSecretKeyType> preferredSymmetricAlgorithms;
	private final List<PGPAEADAlgorithm> preferredAEADAlgorithms;
	private final List<PGPCompression> preferredCompressionAlgorithms;
	private final List<PGPVerifiedSubkey> subkeys = new ArrayList<>();

	public PGPIdentity(String userId, PGPPublicKey publicKey, Instant expiry, Set<PGPKeyFlags> keyFlags,
			List<PGPHashAlgorithm> preferredHashAlgorithms, List<PGPSecretKeyType> preferredSymmetricAlgorithms,
			List<PGPAEADAlgorithm> preferredAEADAlgorithms, List<PGPCompression> preferredCompressionAlgorithms) {
		super(publicKey, keyFlags);
		this.userId = userId;
		this.expiry = expiry;
		this.preferredHashAlgorithms = preferredHashAlgorithms;
		this.preferredSymmetricAlgorithms = preferredSymmetricAlgorithms;
		this.preferredAEADAlgorithms = preferredAEADAlgorithms;
		this.preferredCompressionAlgorithms = preferredCompressionAlgorithms;
	}

	/** Records a subkey whose binding was verified. */
	public synchronized PGPVerifiedSubkey addSubkey(PGPPublicSubkey subkey, Set<PGPKeyFlags> flags) {
		final PGPVerifiedSubkey ret = new PGPVerifiedSubkey(this, subkey, flags);
		subkeys.add(ret);
		return ret;
	}

	/** The primary key if it serves the usage, else the last added subkey that does, else null. */
	public synchronized PGPPublicKey getKey(PGPKeyFlags usage) {
		if (getKeyFlags().contains(usage))
			return getPublicKey();
		for (int i = subkeys.size() - 1; i >= 0; i--)
			if (subkeys.get(i).getKeyFlags().contains(usage))
				return subkeys.get(i).getPublicKey();
		return null;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public Instant getExpiry() {
		return expiry;
	}

	public List<PGPHashAlgorithm> getPreferredHashAlgorithms() {
		return preferredHashAlgorithms;
	}

	public List<PGPSecretKeyType> getPreferredSymmetricAlgorithms() {
		return preferredSymmetricAlgorithms;
	}

	public List<PGPAEADAlgorithm> getPreferredAEADAlgorithms() {
		return preferredAEADAlgorithms;
	}

	public List<PGPCompression> getPreferredCompressionAlgorithms() {
		return preferredCompressionAlgorithms;
	}

	@Override
	public String toString() {
		return "PGPIdentity [" + userId + ", " + getPublicKey().getKeyHash() + ", expiry=" + expiry + ", " + getKeyFlags() + "]";
	}
}
