/*
 * Compression algorithms (RFC 4880, 9.3), by tag.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Each constant carries the one-octet tag that OpenPGP writes; tags, not ordinals, go on the wire,
 * so reordering constants is harmless but changing a tag is not.
 */
public enum PGPCompression implements Tagged {
	uncompressed(0),
	ZIP(1),
	ZLIB(2),
	BZIP2(3),
	;

	private final int tag;

	PGPCompression(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * This map is built after the constants exist, since enum constants initialize before later
	 * static fields.
	 */
	private static final Map<Integer, PGPCompression> byTag = Tagged.makeTagMap(PGPCompression.class);

	/**
	 * An unknown tag, such as 4, throws IllegalArgumentException rather than returning null.
	 */
	public static PGPCompression getByTag(int tag) {
		PGPCompression ret = byTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP compression algorithm tag [" + tag + "].");
		return ret;
	}

	public static PGPCompression read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
