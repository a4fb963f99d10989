/*
 * Enumerates the AEAD algorithms with their tags 1 to 3 and converts between a tag and its
 * constant. read takes one byte from the stream and throws IllegalArgumentException for an unknown
 * tag.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public enum PGPAEADAlgorithm implements Tagged {
	EAX(1),
	OCB(2),
	GCM(3);

	private final int tag;
	private static final Map<Integer, PGPAEADAlgorithm> hashesByTag = Tagged.makeTagMap(PGPAEADAlgorithm.class);

	PGPAEADAlgorithm(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return this.tag;
	}

	public static PGPAEADAlgorithm getByTag(int tag) {
		PGPAEADAlgorithm ret = hashesByTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP AEAD algorithm tag [" + tag + "].");
		return ret;
	}

	public static PGPAEADAlgorithm read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		// OutputStream.write(int) emits only the low eight bits, which hold the whole tag for
		// these values.
		os.write(tag);
	}
}
