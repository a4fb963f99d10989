/*
 * A subpacket header (RFC 4880, 5.2.3.1): the length of type and body in one, two or five octets,
 * then the type octet; the critical bit of the type is dropped on reading.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.DataFrame;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPHeaderException;

public class PGPSubpacketHeader implements DataFrame {
	private final PGPSubpacketType type;
	private final long size;

	public PGPSubpacketHeader(PGPSubpacketType type, long size) {
		this.type = type;
		this.size = size;
	}

	public PGPSubpacketType getType() {
		return type;
	}

	/** The body size, without the type octet. */
	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getDescription() {
		return "Subpacket " + type;
	}

	/** The next header, or null at the end of the subpacket area. */
	public static PGPSubpacketHeader read(InputStream is) throws IOException {
		final int first = is.read();
		if (first < 0)
			return null;
		final long length;
		if (first < 192)
			length = first;
		else if (first < 255)
			length = ((first - 192) << 8) + PGPFileHelper.readScalar1(is) + 192;
		else
			length = PGPFileHelper.readScalar4(is);
		if (length < 1)
			throw new PGPHeaderException("Invalid subpacket length [" + length + "].");
		final PGPSubpacketType type = PGPSubpacketType.getByTag(PGPFileHelper.readScalar1(is) & 0x7f);
		return new PGPSubpacketHeader(type, length - 1);
	}

	/** The size of the header of a subpacket with this body size. */
	public static long getHeaderSize(long bodySize) {
		final long length = bodySize + 1;
		return (length < 192 ? 1 : length < 8384 ? 2 : 5) + 1;
	}

	public static void writeHeader(OutputStream os, PGPSubpacketType type, long bodySize) throws IOException {
		final long length = bodySize + 1;
		if (length < 192)
			os.write((int) length);
		else if (length < 8384) {
			os.write((int) (((length - 192) >> 8) + 192));
			os.write((int) ((length - 192) & 0xff));
		} else {
			os.write(255);
			PGPFileHelper.writeScalar4(os, length);
		}
		os.write(type.getTag());
	}
}
