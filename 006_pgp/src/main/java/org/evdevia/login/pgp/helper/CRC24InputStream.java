/*
 * Passes a stream through while computing the CRC-24 of the bytes read, to be compared with the
 * checksum of the ASCII armor.
 */
package org.evdevia.login.pgp.helper;

import java.io.IOException;
import java.io.InputStream;

import org.evdevia.login.pgp.HasCRC24;

public class CRC24InputStream extends NoMarkInputStream implements HasCRC24 {
	private final CRC24 crc24 = new CRC24();

	public CRC24InputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			crc24.update(b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			crc24.update(b, off, n);
		return n;
	}

	@Override
	public int getCRC24() {
		return crc24.get();
	}
}
