/*
 * Signature types (RFC 4880, 5.2.1), by tag.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Tags group by role: 0x00 to 0x02 sign documents, 0x10 to 0x13 certify a user ID with a key, 0x18
 * and 0x19 bind subkeys, and 0x1f to 0x30 are direct-key and revocation signatures.
 */
public enum PGPSignatureType implements Tagged {
	binaryDocument(0x00),
	textDocument(0x01),
	standalone(0x02),
	genericUserIDCertification(0x10),
	personaUserIDCertification(0x11),
	casualUserIDCertification(0x12),
	positiveUserIDCertification(0x13),
	subkeyBinding(0x18),
	primaryKeyBinding(0x19),
	directKey(0x1f),
	keyRevocation(0x20),
	subkeyRevocation(0x28),
	certificationRevocation(0x30),
	timestamp(0x40),
	thirdPartyConfirmation(0x50),
	;

	private final int tag;

	PGPSignatureType(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * Tags are sparse bytes, so a map replaces indexing; makeTagMap puts each constant in turn, so
	 * a duplicate tag would keep only the later constant.
	 */
	private static final Map<Integer, PGPSignatureType> byTag = Tagged.makeTagMap(PGPSignatureType.class);

	/**
	 * A type outside this list, such as 0x03, throws IllegalArgumentException.
	 */
	public static PGPSignatureType getByTag(int tag) {
		PGPSignatureType ret = byTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP signature type tag [" + tag + "].");
		return ret;
	}

	public static PGPSignatureType read(InputStream is) throws IOException {
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		os.write(tag);
	}
}
