/*
 * Lists the packet types with their numeric tags and whether a payload stream follows the parsed
 * header. It resolves tags back to types through a map built once from the constants.
 */
package org.evdevia.login.pgp;

import java.util.Map;

public enum PGPPacketType implements Tagged {
	publicKeyEcryptedSessionKey(1, false), //
	signature(2, false), //
	symmetricKeyEcryptedSessionKey(3, false), //
	onePassSignature(4, false), //
	secretKey(5, false), //
	publicKey(6, false), //
	secretSubKey(7, false), //
	compressedData(8, true), //
	symmetricallyEncryptedData(9, true), //
	marker(10, false), //
	literalData(11, true), //
	trust(12, false), //
	userID(13, false), //
	publicSubkey(14, false), //
	userAttribute(17, false), //
	symmetricallyEncryptedAndIntegrityProtectedData(18, true), //
	modificationDetectionCode(19, false), //
	aeadEncryptedDataPacket(20, true);//

	private final int tag;
	private final boolean hasBody;
	/**
	 * Built during class initialization from all constants. getByTag throws for tags absent from
	 * it, such as 15 or 16.
	 */
	private final static Map<Integer, PGPPacketType> typesByTag = Tagged.makeTagMap(PGPPacketType.class);

	private PGPPacketType(final int tag, final boolean hasBody) {
		this.tag = tag;
		this.hasBody = hasBody;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public boolean isHasBody() {
		return hasBody;
	}

	public static PGPPacketType getByTag(final int tag) {
		final PGPPacketType ret = typesByTag.get(tag);
		if (ret == null)
			throw new IllegalArgumentException("Unknown PGP packet type tag [" + tag + "].");
		return ret;
	}
}
