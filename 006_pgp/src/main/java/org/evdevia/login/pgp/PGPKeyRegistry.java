/*
 * Lookup contract for verified keys by key id and for identities by user id, optionally narrowed
 * by a key-flags usage or a configured default.
 */
package org.evdevia.login.pgp;

import java.util.List;

import org.evdevia.login.pgp.sub.PGPKeyFlags;

public interface PGPKeyRegistry {
	PGPVerifiedKey getKey(PGPKeyId id);
	PGPVerifiedKey getKeyForUsage(PGPKeyId id, PGPKeyFlags usage);
	PGPIdentity getLatest(String userId);
	PGPIdentity getLatestForUsage(String userId, PGPKeyFlags usage);
	PGPIdentity getDefaultForUsage(PGPKeyFlags usage);
	List<PGPIdentity> getAll(String userId);
}
