/*
 * Parses and writes the header that precedes each packet body: a tag byte giving the packet type,
 * plus a length. read accepts both old-format headers (length width in the low two bits) and
 * new-format headers (variable-length octets). write emits the new format, except that a size of
 * -1 becomes an old-format indefinite length. Sizes are longs: -1 means indefinite, and other
 * negative values encode a partial body length as the bitwise complement of a power of two.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPHeaderException;

public class PGPPacketHeader implements Serializable, DataFrame {
	private static final long serialVersionUID = 8899895590743569600L;
	private final PGPPacketType type;
	private final long size;

	public PGPPacketHeader(final PGPPacketType type, final long size) {
		this.type = type;
		this.size = size;
	}

	public PGPPacketType getType() {
		return type;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getDescription() {
		return "PGPPacket[" + type + "/" + size + "]";
	}

	@Override
	public String toString() {
		return "PGPPacketHeader [type=" + type + ", size=" + size + "]";
	}

	public static long readLengthTag(final InputStream is) throws IOException {
		final int octet1 = PGPFileHelper.readScalar1(is);
		if (octet1 < 192)
			return octet1;
		if (octet1 < 224) {
			final int octet2 = PGPFileHelper.readScalar1(is);
			// The two-octet form covers 192 to 8383. For example, octets 193 and 10 give (1 << 8)
			// + 10 + 192 = 458.
			return (((octet1 - 192) << 8) + octet2 + 192);
		}
		// 255 introduces a four-octet length. Octets 224 to 254 fall through to the partial form:
		// 226 means 4 bytes and returns ~4, which is -5.
		if (octet1 == 255)
			return PGPFileHelper.readScalar4(is);
		// Partial body length, returned as the bitwise complement of the power of two
		return 0xffffffffffffffffL ^ (1L << (octet1 & 0x1f));
	}

	public static void writeLengthTag(final OutputStream os, final long length) throws IOException {
		if (length < 0) {
			// Undoes the complement to recover the power of two. tz + lz equals 63 only for a
			// single set bit, and tz ≤ 30 keeps the octet within 254. For example, -5 gives 4, so
			// tz is 2 and the octet is 226. -1 gives 0 and is rejected, which is why write handles
			// it earlier.
			final long pow2 = 0xffffffffffffffffL ^ length;
			final int tz = Long.numberOfTrailingZeros(pow2);
			final int lz = Long.numberOfLeadingZeros(pow2);
			if (tz > 30 || (tz + lz) != 63) {
				throw new PGPHeaderException("Invalid PGP packet length [" + length + "] (must be 2^1...2^30 in encoded form).");
			}
			os.write(224 + tz);
		} else if (length < 192) {
			os.write((int) length);
		} else if (length < 8384) {
			// Inverse of the two-octet read. For 458: red = 266, octet1 = 193, octet2 = 10.
			int red = (int) (length - 192);
			final int octet1 = (red >> 8) + 192;
			final int octet2 = red & 0xff;
			os.write(octet1);
			os.write(octet2);
		} else if (length < 0x00000000ffffffffL) {
			// Five-octet form: the marker 255, then the length as four big-endian bytes.
			os.write(255);
			os.write(((int) (length >> 24)) & 0xff);
			os.write(((int) (length >> 16)) & 0xff);
			os.write(((int) (length >> 8)) & 0xff);
			os.write(((int) length) & 0xff);
		} else {
			throw new PGPHeaderException("Invalid PGP packet length [" + length + "] (must be -1 or less than 0xffffffff).");
		}
	}

	public static PGPPacketHeader read(final InputStream is) throws IOException {
		final int x = is.read();
		// End of stream before a header returns null, so a caller can tell a clean end from a
		// malformed header.
		if (x == -1)
			return null;
		if ((x & 0x80) == 0)
			throw new PGPHeaderException("Invalid PGP header byte [" + x + "] (bit 7 not set).");
		final int tag;
		final long length;
		if ((x & 0x40) == 0) {
			// Old format puts the tag in bits 2 to 5, so only tags up to 15 fit. The low two bits
			// select a 1-, 2- or 4-byte length.
			tag = (x >> 2) & 0xf;
			final int lengthType = x & 3;
			if (lengthType == 0)
				length = PGPFileHelper.readScalar1(is);
			else if (lengthType == 1)
				length = PGPFileHelper.readScalar2(is);
			else if (lengthType == 2)
				length = PGPFileHelper.readScalar4(is);
			else
				// Length type 3: indefinite length.
				length = -1L;
		} else {
			// New format header: tag in the lower 6 bits.
			tag = x & 0x3f;
			length = readLengthTag(is);
		}

		// getByTag throws IllegalArgumentException for an unknown tag.
		final PGPPacketType type = PGPPacketType.getByTag(tag);

		return new PGPPacketHeader(type, length);
	}

	public void write(final OutputStream os) throws IOException {
		final int tag = type.getTag();
		if (size == -1) {
			if (tag >= 16)
				throw new IllegalArgumentException("Packet with new-style tag [" + tag + "] with indefinite old-style length.");
			// 0x83 sets the header bit and old-format length type 3. The tag goes in bits 2 to 5,
			// hence the limit of 16 above.
			os.write(0x83 | (tag << 2));
		} else {
			// 0xc0 marks a new-format header with the tag in the low six bits.
			os.write(0xc0 | tag);
			writeLengthTag(os, size);
		}
	}
}
