/*
 * A length-delimited part of a PGP stream (packet, subpacket area or subpacket), read through a
 * PGPPacketInputStream scoped to it.
 */
package org.evdevia.login.pgp;

public interface DataFrame {
	/** The body length in bytes, or -1 where the length is not known in advance. */
	long getSize();

	String getDescription();
}
