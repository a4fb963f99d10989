/*
 * Keeps verified keys and identities in in-memory maps and answers the registry lookups from them.
 * addIdentity files an identity under its user id and keeps each user's list in descending expiry
 * order, so the latest-expiring identity comes first. It also registers the primary key by key id
 * and can record the identity as the default for given usages. addSubkey only registers a key by
 * its id. A later registration under the same key id or usage replaces the earlier one.
 */
package org.evdevia.login.pgp;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple implementation of PGP key registry.
 */
public class PGPKeyVault implements PGPKeyRegistry {

	private static final Logger log = LoggerFactory.getLogger(PGPKeyVault.class);
	private final Map<PGPKeyId, PGPVerifiedKey> keysById = new HashMap<>();
	private final Map<String, List<PGPIdentity>> identitiesByUserId = new HashMap<>();
	private final Map<PGPKeyFlags, PGPIdentity> defaultByUsage = new EnumMap<>(PGPKeyFlags.class);

	/**
	 * Registers a {@link PGPIdentity} with this key vault. The primary key will be registered under
	 * its {@link PGPKeyId} automatically. Additionally you may specify {@link PGPKeyFlags} for which this vault
	 * will use the identity as default.
	 *
	 * @param identity The identity to register.
	 * @param defaultUsages Usages for which the identity will be registered as default.
	 */
	public void addIdentity(final PGPIdentity identity, final PGPKeyFlags... defaultUsages) {
		List<PGPIdentity> ids = this.identitiesByUserId.get(identity.getUserId());
		if (ids == null) {
			ids = new ArrayList<>();
			this.identitiesByUserId.put(identity.getUserId(), ids);
		}
		int i;
		// Walks past entries whose expiry is not earlier than the new one, which keeps the list in
		// descending order and puts an equal expiry after the existing entries. For example, with
		// expiries A > B and a new identity expiring at B, i ends at 2.
		for (i = 0; i < ids.size() && !identity.getExpiry().isAfter(ids.get(i).getExpiry()); i++)
			log.info("Inserting after [{}] with same userId.", identity);
		log.info("Adding identity [{}].", identity);

		ids.add(i, identity);
		// The identity itself is stored as the key for its primary key id, so getKey can return
		// it.
		keysById.put(identity.getPublicKey().getKeyHash().getKeyId(), identity);
		for (final PGPKeyFlags defaultUsage : defaultUsages) {
			// A usage becomes a default only when the identity supplies a key for it. Otherwise it
			// is skipped with a warning and any earlier default for that usage stays.
			final PGPPublicKey keyForUsage = identity.getKey(defaultUsage);
			if (keyForUsage == null) {
				log.warn("Identity [{}] has no key for usage [{}],not adding it as default for this usage.", identity.getUserId(), defaultUsage);
			} else {
				log.info("Adding identity [{}] as default for usage [{}].", identity.getUserId(), defaultUsage);
				defaultByUsage.put(defaultUsage, identity);
			}
		}
	}

	public void addSubkey(final PGPVerifiedSubkey subkey) {
		log.info("Adding subkey [{}].", subkey);
		keysById.put(subkey.getPublicKey().getKeyHash().getKeyId(), subkey);
	}

	@Override
	public PGPVerifiedKey getKey(final PGPKeyId id) {
		return keysById.get(id);
	}

	@Override
	public PGPVerifiedKey getKeyForUsage(final PGPKeyId id, final PGPKeyFlags usage) {
		// Returns null both for an unknown id and for a known key whose flags lack the usage; only
		// the second case is logged.
		final PGPVerifiedKey ret = keysById.get(id);
		if (ret == null)
			return null;
		if (!ret.getKeyFlags().contains(usage)) {
			log.warn("Key [{}] is not intented for usage [{}].", ret, usage);
			return null;
		}
		return ret;
	}

	@Override
	public PGPIdentity getLatest(final String userId) {
		final List<PGPIdentity> ids = identitiesByUserId.get(userId);
		if (ids == null || ids.size() == 0)
			return null;
		// Index 0 holds the identity with the latest expiry, because addIdentity keeps each list
		// in that order.
		return ids.get(0);
	}

	@Override
	public PGPIdentity getLatestForUsage(final String userId, final PGPKeyFlags usage) {
		final List<PGPIdentity> ids = identitiesByUserId.get(userId);
		if (ids == null)
			return null;
		// Scans from the latest expiry downwards and returns the first identity that has a key for
		// the usage, logging a warning for each one skipped.
		for (final PGPIdentity id : ids) {
			if (id.getKey(usage) != null) {
				return id;
			} else {
				log.warn("Key [{}] is not intented for usage [{}].", id, usage);
			}
		}
		return null;
	}

	@Override
	public PGPIdentity getDefaultForUsage(final PGPKeyFlags usage) {
		return defaultByUsage.get(usage);
	}

	@Override
	public List<PGPIdentity> getAll(final String userId) {
		// Returns the internal list itself, or null rather than an empty list for an unknown user
		// id.
		return identitiesByUserId.get(userId);
	}
}
