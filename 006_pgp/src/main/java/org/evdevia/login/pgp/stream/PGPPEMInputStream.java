/*
 * Turns ASCII-armored text into the bare run of base64 characters that a base64 decoder wraps. The
 * first read checks the BEGIN line. Whitespace between base64 runs is dropped. An '=' that follows
 * whitespace is taken to start the four-character base64 CRC24, after which the END line and
 * nothing but whitespace must follow. All scanning works in one 16 KiB buffer with read position
 * gpos and fill end epos. The field state moves from header pending to decoding to finished, and
 * after that reads return -1.
 */
package org.evdevia.login.pgp.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.evdevia.login.pgp.HasCRC24;
import org.evdevia.login.pgp.helper.CRC24InputStream;
import org.evdevia.login.pgp.helper.NoMarkInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link InputStream} that transparently strips off the PEM header, trailer
 * and data-body separating newline character, providing access only to the pure
 * PEM data body.
 */
public class PGPPEMInputStream extends NoMarkInputStream implements HasCRC24, PGPPEMSupport {

	private static final Logger log = LoggerFactory.getLogger(PGPPEMInputStream.class);

	/** The PEM header. */
	private final byte[] header;

	/** The PEM trailer. */
	private final byte[] trailer;

	/** Our own read-buffer. */
	private final byte[] buf;

	/** State of our reader, -1: header not yet read, 0: decoding, 1: finished decoding. */
	private int state;

	/** The last character returned (to detect start of data body). */
	private int lastChar;

	/** Current read position. */
	private int gpos;

	/** Position after last written byte. */
	private int epos;

	/** CRC24 checksum sum as decoded from the data base64 data body. */
	private int crc24sum;

	public PGPPEMInputStream(InputStream in, String format) {
		super(in);
		// The header is compared byte for byte without its line break; the newline after it is
		// later skipped as whitespace.
		this.header = ("-----BEGIN " + format + "-----").getBytes(StandardCharsets.US_ASCII);
		this.trailer = ("-----END " + format + "-----").getBytes(StandardCharsets.US_ASCII);
		this.buf = new byte[16384];
		this.state = -1;
		this.lastChar = -1;
		this.epos = 0;
		this.gpos = 0;
		// -1 marks that no checksum has been read yet; a decoded 24-bit value is never negative,
		// so the later check can tell the two apart.
		this.crc24sum = -1;
	}

	public CRC24InputStream openBase64Decoded() {
		// The decoder pulls characters through read(byte[], int, int), which never passes
		// whitespace or the checksum line.
		return new CRC24InputStream(Base64.getDecoder().wrap(this));
	}

	/**
	 * Moves the unread bytes to the front. For example, gpos 9000 and epos 10000 copy 1000 bytes
	 * to index 0, leaving gpos 0 and epos 1000.
	 */
	protected void compress() {
		if (epos > gpos) {
			System.arraycopy(buf, gpos, buf, 0, epos - gpos);
		}
		epos -= gpos;
		gpos = 0;
	}

	protected int getBufAvail() {
		return epos - gpos;
	}

	protected boolean haveBytes() {
		return epos > gpos;
	}

	protected int fetchMore() throws IOException {
		// Compaction happens only once more than half the buffer has been consumed, which keeps
		// copying rare.
		if (gpos > buf.length / 2) {
			compress();
		}
		int n = in.read(buf, epos, buf.length - epos);
		if (n > 0) {
			epos += n;
		}
		return n;
	}

	protected int fetchAtLeast(int needed) throws IOException {
		// Refills until at least the given number of unread bytes follow gpos; a read returning
		// zero or less is reported as EOF.
		while (gpos + needed > epos) {
			int n = fetchMore();
			if (n <= 0) {
				throw new EOFException("EOF fetching at least [" + needed + "] bytes from PGP PEM stream.");
			}
		}
		return epos - gpos;
	}

	protected static boolean isWhite(int c) {
		// Space, tab, carriage return and line feed.
		return c == 32 || c == 9 || c == 13 || c == 10;
	}

	protected int nextChar() {
		// A result of -1 here only means the buffer is drained, not that the input has ended;
		// callers refill and look again.
		return gpos < epos ? (((int) buf[gpos]) & 0xff) : -1;
	}

	protected void checkHeader() throws IOException {
		if (state < 0) {
			// The BEGIN line must be the very first bytes, with no leading whitespace.
			fetchAtLeast(header.length);
			if (Arrays.compare(header, 0, header.length, buf, gpos, gpos + header.length) != 0) {
				throw new PGPPEMException("Wrong PEM header.");
			}
			gpos += header.length;
			state = 0;
		}
	}

	/**
	 * Scans only bytes already buffered and does not refill, so it is used only after the rest of
	 * the input has been pulled in.
	 */
	protected int ignoreWhite() throws IOException {
		int c = nextChar();
		while (isWhite(c)) {
			gpos++;
			lastChar = c;
			c = nextChar();
		}
		return c;
	}

	/**
	 * Skips whitespace and refills as needed, then returns the next non-white character without
	 * consuming it, or -1 at the end of input. lastChar keeps the last whitespace skipped so that
	 * '=' can be recognised.
	 */
	protected int bumpRaw() throws IOException {
		int c = nextChar();
		if (c == -1) {
			if (fetchMore() <= 0) {
				return c;
			}
			c = nextChar();
		}
		while (isWhite(c)) {
			gpos++;
			lastChar = c;
			c = nextChar();
			if (c == -1) {
				if (fetchMore() <= 0) {
					return c;
				}
				c = nextChar();
			}
		}
		return c;
	}

	/**
	 * If read-buffer reached '=' preceeded by whitespace, we have C24 checksum.
	 */
	protected int bumpDataBody() throws IOException {
		if (state != 0) {
			return -1;
		}
		int c = bumpRaw();
		/*
		 * At '=' preceeded by whitespace, the CRC24 checksum follows, terminated by
		 * PEM-trailer.
		 */
		if (c == '=' && isWhite(lastChar)) {
			// Steps past the '='.
			++gpos;
			/*
			 * Fetch four base64 bytes for the CRC24 sum, swallow new-line.
			 */
			fetchAtLeast(4);
			// Four base64 characters decode to three bytes, which are combined big-endian; for
			// example, bytes 12, 34 and 56 in hex give 0x123456.
			ByteBuffer bb = Base64.getDecoder().decode(ByteBuffer.wrap(buf, gpos, 4));
			crc24sum = (((int) bb.get(0) & 0xff) << 16) | (((int) bb.get(1) & 0xff) << 8) | ((int) bb.get(2) & 0xff);
			if (log.isDebugEnabled()) {
				log.debug(String.format(Locale.ENGLISH, "Read CRC24 checksum [%06X] from PEM stream.", crc24sum));
			}
			gpos += 4;
			// Skips the newline between the checksum and the END line.
			c = bumpRaw();
			if (c < 0) {
				throw new EOFException("Unexpected EOF after PEM checksum.");
			}
			/*
			 * Check PEM-Trailer.
			 */
			fetchAtLeast(trailer.length);
			if (Arrays.compare(trailer, 0, trailer.length, buf, gpos, gpos + trailer.length) != 0) {
				throw new PGPPEMException("Wrong PEM trailer.");
			}
			gpos += trailer.length;
			/*
			 * Trailing garbage check.
			 */
			compress();
			while (epos < buf.length && fetchMore() > 0)
				;
			// The rest of the input must fit in the buffer; filling it completely is treated as
			// too much content after the trailer.
			if (epos >= buf.length) {
				throw new IOException("Too much content after PEM trailer.");
			}
			if (ignoreWhite() != -1) {
				throw new IOException("Trailing non-whitespace garbage after PEM trailer.");
			}
			// From now on bumpDataBody and both read methods return -1.
			state = 1;
			return -1;
		} else {
			// The character is not consumed here; the caller advances gpos.
			return c;
		}
	}

	@Override
	public int read() throws IOException {
		checkHeader();
		int ret = bumpDataBody();
		if (log.isTraceEnabled()) {
			log.trace("PGPPEMInputStream.read(): bumpDataBoy()={},gpos,epos={},{},{}", ret, gpos, epos);
		}
		// A data character is consumed and remembered so that a following '=' is not taken as the
		// checksum start.
		if (ret != -1) {
			lastChar = ret;
			++gpos;
		}
		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkHeader();
		int ret = bumpDataBody();
		if (log.isTraceEnabled()) {
			log.trace("PGPPEMInputStream.read(b,off,len): bumpDataBoy(),gpos,epos={},{},{}", ret, gpos, epos);
		}
		// Copies a run of non-white bytes, up to len, that are already buffered, stopping at
		// whitespace so the next call goes through bumpDataBody again. For example, with
		// "QUJD\nRA==" buffered and len 10, only "QUJD" is returned; the padding '=' in "RA=="
		// follows a non-white character and passes through as data.
		if (ret != -1) {
			int pos = gpos;
			while (pos < epos && pos - gpos < len) {
				int c = ((int) buf[pos]) & 0xff;
				if (isWhite(c)) {
					break;
				}
				++pos;
				lastChar = c;
			}
			ret = pos - gpos;
			System.arraycopy(buf, gpos, b, off, ret);
			gpos = pos;
			return ret;
		} else {
			return ret;
		}
	}

	/**
	 * Get the CRC24 checksum read (base64 decoded) from the end of the stream. If
	 * the stream is not read to the end, an exception is thrown.
	 * 
	 * @return CRC24 checksum.
	 */
	public int getCRC24Sum() throws IOException {
		// If the stream is not finished, one more step is taken, which reaches the checksum only
		// if nothing but whitespace remains before the '='.
		if (state != 1) {
			int c = bumpDataBody();
			if (c >= 0) {
				log.warn("PEM stream not read to end, CRC24 checksum not available.");
			}
		}
		// The value is still -1 when data remained unread.
		if (crc24sum < 0) {
			throw new IllegalStateException("CRC24 sum not read from stream, because stream not read to end.");
		}
		return crc24sum;
	}

	@Override
	public int getCRC24() {
		try {
			return getCRC24Sum();
		} catch (IOException e) {
			// Wrapped to fit the HasCRC24 signature, which declares no checked exception.
			throw new UncheckedIOException("Error reading PEM CRC24 trailer", e);
		}
	}

}
