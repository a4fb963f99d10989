/*
 * The CRC-24 of OpenPGP's ASCII armor (RFC 4880, 6.1): initial value 0xB704CE, generator 0x1864CFB.
 */
package org.evdevia.login.pgp.helper;

public class CRC24 {
	private static final int INIT = 0xb704ce;
	private static final int POLY = 0x1864cfb;

	private int crc = INIT;

	public void update(int b) {
		crc ^= (b & 0xff) << 16;
		for (int i = 0; i < 8; i++) {
			crc <<= 1;
			if ((crc & 0x1000000) != 0)
				crc ^= POLY;
		}
	}

	public void update(byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++)
			update(buf[i]);
	}

	/** The 24-bit checksum of the bytes so far. */
	public int get() {
		return crc & 0xffffff;
	}
}
