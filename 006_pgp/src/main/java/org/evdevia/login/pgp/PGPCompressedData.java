/*
 * Carries the one-byte compression algorithm tag of a compressed data packet and wraps streams to
 * inflate or deflate its body with java.util.zip. read and write handle only that tag byte.
 * decompress and compress choose the stream wrapper from the stored algorithm, so the tag must be
 * read or set before either is called.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPCompressedData extends PGPPacket {
	private static final long serialVersionUID = 24665554993933104L;
	private PGPCompression compression;

	public PGPCompressedData() {
		super();
	}

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.compressedData;
	}

	@Override
	public void read(InputStream is, PGPKeyRegistry keyRegistry) throws IOException {
		this.compression = PGPCompression.getByTag(PGPFileHelper.readScalar1(is));
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, getCompression().getTag());
	}

	public PGPCompression getCompression() {
		return compression;
	}

	public void setCompression(PGPCompression compression) {
		this.compression = compression;
	}

	public InputStream decompress(InputStream compressedData) throws IOException {
		switch (compression) {
		case ZIP:
			// ZIP means raw deflate data without a zlib header or checksum, hence the nowrap flag;
			// ZLIB below expects the wrapped format.
			final Inflater inflater = new Inflater(true);
			return new InflaterInputStream(compressedData, inflater) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						inflater.end();
					}
				}
			};
		case ZLIB:
			return new InflaterInputStream(compressedData);
		default:
			// Every algorithm other than ZIP and ZLIB is rejected here instead of being passed
			// through unchanged.
			throw new UnsupportedOperationException("PGP compression [" + compression + "] is not supported for decompression.");
		}
	}

	public OutputStream compress(OutputStream compressedData, int level) throws IOException {
		switch (compression) {
		case ZIP:
			// The compressing side uses the same nowrap split as decompress, so each format reads
			// back with its matching inflater.
			return endingDeflaterStream(compressedData, new Deflater(level, true));
		case ZLIB:
			return endingDeflaterStream(compressedData, new Deflater(level));
		default:
			throw new UnsupportedOperationException("PGP compression [" + compression + "] is not supported for decompression.");
		}
	}

	/**
	 * A deflating stream that ends its explicitly supplied deflater on close, which
	 * DeflaterOutputStream does only for its own default deflater.
	 */
	private static OutputStream endingDeflaterStream(OutputStream compressedData, Deflater deflater) {
		return new DeflaterOutputStream(compressedData, deflater) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					deflater.end();
				}
			}
		};
	}

	public OutputStream compress(OutputStream compressedData) throws IOException {
		// Level -1 is Deflater.DEFAULT_COMPRESSION.
		return compress(compressedData, -1);
	}

	@Override
	public String toString() {
		return "PGPCompressedData [compression=" + compression + "]";
	}
}
