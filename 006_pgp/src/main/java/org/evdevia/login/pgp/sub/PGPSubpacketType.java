/*
 * Signature subpacket types (RFC 4880, 5.2.3.1; issuer fingerprint 33 and preferred AEAD algorithms 34 of RFC 4880bis), by tag.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.evdevia.login.pgp.Tagged;
import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Maps each subpacket type to its one-octet tag and back. getByTag resolves through a map built
 * once by Tagged.makeTagMap, and read and write move the bare tag octet on a stream. An unknown
 * tag throws IllegalArgumentException rather than returning null.
 */
public enum PGPSubpacketType implements Tagged {
	signatureCreationTime(2),
	signatureExpirationTime(3),
	exportableCertification(4),
	trustSignature(5),
	regularExpression(6),
	revocable(7),
	keyExpirationTime(9),
	placeholder(10),
	preferredSymmetricAlgorithms(11),
	revocationKey(12),
	issuer(16),
	notationData(20),
	preferredHashAlgorithms(21),
	preferredCompressionAlgorithms(22),
	keyServerPreferences(23),
	preferredKeyServer(24),
	primaryUserID(25),
	policyURI(26),
	keyFlags(27),
	signerUserID(28),
	reasonForRevocation(29),
	features(30),
	signatureTarget(31),
	embeddedSignature(32),
	issuerFingerprint(33),
	preferredAEADAlgorithms(34),
	;

	private final int tag;

	PGPSubpacketType(int tag) {
		this.tag = tag;
	}

	@Override
	public int getTag() {
		return tag;
	}

	/**
	 * Enum constants are created before other static fields, so this map is built once, after
	 * every constant exists.
	 */
	private static final Map<Integer, PGPSubpacketType> byTag = Tagged.makeTagMap(PGPSubpacketType.class);

	public static PGPSubpacketType getByTag(int tag) {
		PGPSubpacketType ret = byTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP subpacket type tag [" + tag + "].");
		return ret;
	}

	public static PGPSubpacketType read(InputStream is) throws IOException {
		// Unlike PGPSubpacketHeader.read, this does not mask the critical bit 0x80, so the octet
		// given must already have that bit clear for the lookup to find a constant.
		return getByTag(PGPFileHelper.readScalar1(is));
	}

	public void write(OutputStream os) throws IOException {
		// Writes the bare tag, with the critical bit never set.
		os.write(tag);
	}
}
