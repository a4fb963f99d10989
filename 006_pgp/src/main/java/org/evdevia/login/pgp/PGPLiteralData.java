/*
 * Models the header of a literal data packet: a one-character format, a file name and a timestamp.
 * One factory builds an unnamed stream stamped with a given or current instant. Another builds the
 * header for a file from its name and last-modified time. Both mark the content as binary. read
 * and write handle only this header (format byte, length-prefixed UTF-8 name, instant), so the
 * payload bytes that follow stay in the stream for the caller.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPLiteralData extends PGPPacket {

	private static final long serialVersionUID = -3705856753211020150L;

	public final static char TEXT_FORMAT = 't';
	public final static char BINARY_FORMAT = 'b';
	
	private char format;
	private String filename;
	private Instant instant;
	
	public static PGPLiteralData ofStream(final Instant instant) {
		final PGPLiteralData ret = new PGPLiteralData();
		ret.setFilename("");
		ret.setFormat(BINARY_FORMAT);
		ret.setInstant(instant);
		return ret;
	}

	public static PGPLiteralData ofStream() {
		return ofStream(Instant.now());
	}
	public static PGPLiteralData ofFile(final Path path) throws IOException {
		final PGPLiteralData ret = new PGPLiteralData();
		ret.setFilename(path.getFileName().toString());
		ret.setFormat(BINARY_FORMAT);
		ret.setInstant(Files.getLastModifiedTime(path).toInstant());
		return ret;
	}
	
	@Override
	public PGPPacketType getType() {
		return PGPPacketType.literalData;
	}

	@Override
	public void read(final InputStream is, final PGPKeyRegistry registry) throws IOException {
		this.format = (char) PGPFileHelper.readScalar1(is);
		// The name length is a single byte. readNBytes returns fewer bytes without error if the
		// stream ends early.
		final int l = PGPFileHelper.readScalar1(is);
		this.filename = new String(is.readNBytes(l), StandardCharsets.UTF_8);
		this.instant = PGPFileHelper.readInstant(is);
	}

	@Override
	public void write(final OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, getFormat());
		// The length prefix counts UTF-8 bytes, not chars, which matches how read decodes the
		// name. A 3-char name containing one two-byte char writes a length of 4.
		final byte[] fn = filename.getBytes(StandardCharsets.UTF_8);
		PGPFileHelper.writeScalar1(os, fn.length);
		os.write(fn);
		// The instant is written last, in the same position read expects it after the name.
		PGPFileHelper.writeInstant(os, instant);
	}

	public char getFormat() {
		return format;
	}

	public void setFormat(char format) {
		this.format = format;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Instant getInstant() {
		return instant;
	}

	public void setInstant(Instant instant) {
		this.instant = instant;
	}

	@Override
	public String toString() {
		return "PGPLiteralData [format=" + format + ", filename=" + filename + ", instant=" + instant + "]";
	}
}
