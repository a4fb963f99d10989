/*
 * Subpacket with the key holder's preferred AEAD algorithms.
 */
package org.evdevia.login.pgp.sub;

import java.util.function.IntFunction;

import org.evdevia.login.pgp.PGPAEADAlgorithm;

/**
 * Binds the preferredAEADAlgorithms subpacket type to PGPAEADAlgorithm. The generic base class
 * reads, writes and resolves each tag octet through PGPAEADAlgorithm.getByTag.
 */
public class PGPPreferredAEADAlgorithmsSubpacket extends PGPPreferredAlgorithmsSubpacket<PGPAEADAlgorithm> {
	private static final long serialVersionUID = 1L;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredAEADAlgorithms;
	}

	@Override
	protected IntFunction<PGPAEADAlgorithm> byTag() {
		return PGPAEADAlgorithm::getByTag;
	}
}
