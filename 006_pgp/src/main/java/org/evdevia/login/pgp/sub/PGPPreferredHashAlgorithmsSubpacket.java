/*
 * Subpacket with the key holder's preferred Hash algorithms.
 */
package org.evdevia.login.pgp.sub;

import java.util.function.IntFunction;

import org.evdevia.login.pgp.PGPHashAlgorithm;

/**
 * Binds the preferredHashAlgorithms subpacket type to PGPHashAlgorithm. The generic base class
 * reads, writes and resolves each tag octet through PGPHashAlgorithm.getByTag.
 */
public class PGPPreferredHashAlgorithmsSubpacket extends PGPPreferredAlgorithmsSubpacket<PGPHashAlgorithm> {
	private static final long serialVersionUID = 1L;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredHashAlgorithms;
	}

	@Override
	protected IntFunction<PGPHashAlgorithm> byTag() {
		return PGPHashAlgorithm::getByTag;
	}
}
