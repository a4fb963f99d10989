/*
 * Public-Subkey Packet (tag 14): a public key bound to a primary key, read and written like one.
 */
package org.evdevia.login.pgp;

public class PGPPublicSubkey extends PGPPublicKey {
	private static final long serialVersionUID = 1L;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.publicSubkey;
	}
}
