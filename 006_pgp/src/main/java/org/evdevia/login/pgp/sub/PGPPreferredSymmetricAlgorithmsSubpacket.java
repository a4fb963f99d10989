/*
 * Subpacket with the key holder's preferred Symmetric algorithms.
 */
package org.evdevia.login.pgp.sub;

import java.util.function.IntFunction;

import org.evdevia.login.pgp.PGPSecretKeyType;

/**
 * Binds the preferredSymmetricAlgorithms subpacket type to PGPSecretKeyType. The generic base
 * class reads, writes and resolves each tag octet through PGPSecretKeyType.getByTag.
 */
public class PGPPreferredSymmetricAlgorithmsSubpacket extends PGPPreferredAlgorithmsSubpacket<PGPSecretKeyType> {
	private static final long serialVersionUID = 1L;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredSymmetricAlgorithms;
	}

	@Override
	protected IntFunction<PGPSecretKeyType> byTag() {
		return PGPSecretKeyType::getByTag;
	}
}
