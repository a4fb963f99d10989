/*
 * Writes armored output. Raw bytes collect in 48-byte chunks, and each chunk becomes one base64
 * line of 64 characters while the CRC24 is updated over the raw bytes. The BEGIN line is written
 * lazily, at the first full chunk or at close. Closing flushes the last chunk, adds the
 * '='-prefixed checksum line and the END line, and closes the wrapped stream.
 */
package org.evdevia.login.pgp.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.evdevia.login.pgp.HasCRC24;
import org.evdevia.login.pgp.helper.CRC24;

/**
 * Class to write the armor (PEM) format of PGP data.
 */
public class PGPPEMOutputStream extends FilterOutputStream implements PGPPEMSupport, HasCRC24 {

	/** Base64 encoder. */
	private final Base64.Encoder b64encoder;

	/** Checksum calculation. */
	private final CRC24 crc24;

	/**
	 * Our header bytes, will be written upon first write or upon close. NL after
	 * header is already added.
	 */
	private final byte[] header;

	/** The trailer bytes. */
	private final byte[] trailer;

	/** Bytes pending to be written (in packets of 48). */
	private final byte[] buf;

	/** Base64 encoding buffer. */
	private final byte[] b64buf;

	/** Number of bytes pending in {@link #buf}. */
	private int nbuf;

	/** State -1 - header not yet written, 0 - writing, 1 - writing finished. */
	private int state;

	public PGPPEMOutputStream(OutputStream os, String format) {
		super(os);
		this.crc24 = new CRC24();
		// The blank line separates the header from the base64 body.
		this.header = ("-----BEGIN " + format + "-----\n\n").getBytes(StandardCharsets.US_ASCII);
		this.trailer = ("-----END " + format + "-----\n").getBytes(StandardCharsets.US_ASCII);
		this.buf = new byte[48];
		// 66 bytes hold 64 base64 characters from 48 bytes, plus a newline, plus the '=' that
		// starts the checksum line.
		this.b64buf = new byte[66];
		this.nbuf = 0;
		this.state = -1;
		this.b64encoder = Base64.getEncoder();
	}

	protected void spillBuf(boolean force) throws IOException {
		// Unless forced, only a full chunk is written, and write spills before it adds bytes, so
		// the last bytes always wait for close.
		if (!force && nbuf < buf.length) {
			return;
		}
		if (state < 0) {
			out.write(header);
			state = 0;
		}
		int n;
		crc24.update(buf, 0, nbuf);
		// encode(byte[], byte[]) encodes the whole source array, so a partial chunk is first
		// copied to its exact length.
		if (nbuf == buf.length) {
			n = b64encoder.encode(buf, b64buf);
		} else {
			n = b64encoder.encode(Arrays.copyOf(buf, nbuf), b64buf);
		}
		b64buf[n++] = '\n';
		// On the forced final spill, '=' starts the checksum line. With nbuf 0, for example after
		// exactly 96 bytes, only the newline and '=' are written.
		if (force) {
			b64buf[n++] = '=';
		}
		out.write(b64buf, 0, n);
		nbuf = 0;
	}

	@Override
	public void close() throws IOException {
		// A second close does nothing.
		if (state > 0) {
			return;
		}
		spillBuf(true);
		int crc24sum = crc24.get();
		// The 24-bit checksum becomes three big-endian bytes, which encode to four base64
		// characters.
		byte[] sbuf = { (byte) (crc24sum >> 16), (byte) (crc24sum >> 8), (byte) crc24sum };
		int n = b64encoder.encode(sbuf, b64buf);
		b64buf[n++] = '\n';
		out.write(b64buf, 0, n);
		out.write(trailer);
		super.close();
		state = 1;
	}

	@Override
	public void write(int b) throws IOException {
		if (state > 0) {
			throw new IllegalStateException("Call to write() after close().");
		}
		spillBuf(false);
		buf[nbuf++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (state > 0) {
			throw new IllegalStateException("Call to write() after close().");
		}
		while (len > 0) {
			spillBuf(false);
			// For example, 100 bytes written into an empty buffer copy 48, spill them, copy 48,
			// spill them and copy 4, leaving nbuf at 4.
			int n = Math.min(buf.length - nbuf, len);
			System.arraycopy(b, off, buf, nbuf, n);
			off += n;
			len -= n;
			nbuf += n;
		}
	}

	@Override
	public int getCRC24() {
		// Covers only the chunks spilled so far; the complete value is available only after close.
		return crc24.get();
	}

}
