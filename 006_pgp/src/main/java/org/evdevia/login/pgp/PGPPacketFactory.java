/*
 * Maps a packet type to a new, empty packet object that is ready for read. Types without a case
 * here, such as secretKey, marker or trust, yield null, so callers must handle null.
 */
package org.evdevia.login.pgp;

public abstract class PGPPacketFactory {
	public static PGPPacket newPacket(final PGPPacketType type) {
		switch (type) {
		case userID:
			return new PGPUserIDPacket();
		case publicKey:
			return new PGPPublicKey();
		case publicSubkey:
			return new PGPPublicSubkey();
		case signature:
			return new PGPSignature();
		case onePassSignature:
			return new PGPOnePassSignature();
		case publicKeyEcryptedSessionKey:
			return new PGPPublicKeyEncryptedSessionKey();
		case symmetricallyEncryptedAndIntegrityProtectedData:
			return new PGPSymEncryptedIntegrityProtectedData();
		case compressedData:
			return new PGPCompressedData();
		case literalData:
			return new PGPLiteralData();
		case modificationDetectionCode:
			return new PGPModificationDetectionCode();
		case aeadEncryptedDataPacket:
			return new PGPAEADEncryptedDataPacket();
		default:
			return null;
		}
	}
}
