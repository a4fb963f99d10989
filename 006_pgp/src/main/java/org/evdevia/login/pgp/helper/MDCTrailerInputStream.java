/*
 * Holds back the last 22 bytes of the decrypted body of a Sym. Encrypted Integrity Protected Data
 * packet, which are its MDC packet (0xD3 0x14 and the SHA-1 hash): readers see the body without it,
 * so a packet of indeterminate length (as gpg writes compressed data) ends before the MDC.
 */
package org.evdevia.login.pgp.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MDCTrailerInputStream extends NoMarkInputStream {
	public static final int TRAILER_LENGTH = 22;

	private final byte[] window = new byte[TRAILER_LENGTH];
	private final byte[] single = new byte[1];
	private int filled;
	private boolean eof;

	public MDCTrailerInputStream(InputStream in) {
		super(in);
	}

	/** Fills the window; false once the underlying stream ended. */
	private boolean fillWindow() throws IOException {
		while (filled < TRAILER_LENGTH && !eof) {
			int n = in.read(window, filled, TRAILER_LENGTH - filled);
			if (n < 0)
				eof = true;
			else
				filled += n;
		}
		return filled == TRAILER_LENGTH;
	}

	@Override
	public int read() throws IOException {
		return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!fillWindow() || eof)
			return -1;
		final byte[] combined = Arrays.copyOf(window, TRAILER_LENGTH + len);
		final int n = in.read(combined, TRAILER_LENGTH, len);
		if (n < 0) {
			eof = true;
			return -1;
		}
		// The first n bytes are now known not to belong to the trailer; the last 22 stay back.
		System.arraycopy(combined, 0, b, off, n);
		System.arraycopy(combined, n, window, 0, TRAILER_LENGTH);
		return n;
	}

	@Override
	public int available() {
		return 0;
	}

	/** The held-back bytes, once the body was read to its end; null before that or if it was shorter. */
	public byte[] getTrailer() {
		return eof && filled == TRAILER_LENGTH ? Arrays.copyOf(window, TRAILER_LENGTH) : null;
	}
}
