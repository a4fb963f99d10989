/*
 * Subpacket with the key holder's preferred Compression algorithms.
 */
package org.evdevia.login.pgp.sub;

import java.util.function.IntFunction;

import org.evdevia.login.pgp.PGPCompression;

/**
 * Binds the preferredCompressionAlgorithms subpacket type to PGPCompression. The generic base
 * class reads, writes and resolves each tag octet through PGPCompression.getByTag.
 */
public class PGPPreferredCompressionAlgorithmsSubpacket extends PGPPreferredAlgorithmsSubpacket<PGPCompression> {
	private static final long serialVersionUID = 1L;

	@Override
	public PGPSubpacketType getType() {
		return PGPSubpacketType.preferredCompressionAlgorithms;
	}

	@Override
	protected IntFunction<PGPCompression> byTag() {
		return PGPCompression::getByTag;
	}
}
