/*
 * Key usage flags of the key flags subpacket (RFC 4880, 5.2.3.21), each a bit of its first octet.
 */
package org.evdevia.login.pgp.sub;

import java.util.EnumSet;

public enum PGPKeyFlags {
	certify(0x01),
	signature(0x02),
	encryptCommunication(0x04),
	encryptStorage(0x08),
	split(0x10),
	authentication(0x20),
	group(0x80),
	;

	private final int bit;

	PGPKeyFlags(int bit) {
		this.bit = bit;
	}

	public int getBit() {
		return bit;
	}

	/** The flags of a key flags octet. */
	public static EnumSet<PGPKeyFlags> fromBits(int bits) {
		EnumSet<PGPKeyFlags> ret = EnumSet.noneOf(PGPKeyFlags.class);
		for (PGPKeyFlags f : values())
			if ((bits & f.bit) != 0)
				ret.add(f);
		return ret;
	}

	public static int toBits(Iterable<PGPKeyFlags> flags) {
		int bits = 0;
		for (PGPKeyFlags f : flags)
			bits |= f.bit;
		return bits;
	}
}
