/*
 * Holds the header fields of an AEAD encrypted data packet. read parses version, symmetric cipher,
 * AEAD mode and chunk size exponent in that order, and write emits them in the same order. The
 * remaining methods derive from these fields what a decryptor needs: chunk size, nonce length,
 * associated data bytes and the cipher helper for the AEAD mode.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.evdevia.login.pgp.helper.AEADCipher;
import org.evdevia.login.pgp.helper.GCMAEADCipher;
import org.evdevia.login.pgp.helper.OCBAEADCipher;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

public class PGPAEADEncryptedDataPacket extends PGPPacket {
	private static final long serialVersionUID = -425212195214019516L;

	private int version;
	private PGPSecretKeyType cipherAlgorithm;
	private PGPAEADAlgorithm aeadAlgorithm;
	/**
	 * Exponent for the chunk size; read accepts only 0 to 56, see getChunkSize.
	 */
	private int chunkBits;

	public PGPAEADEncryptedDataPacket() {
		super();
	}

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.aeadEncryptedDataPacket;
	}

	@Override
	public void read(final InputStream is, final PGPKeyRegistry keyRegistry) throws IOException {
		final int v = PGPFileHelper.readScalar1(is);
		// Any version other than 1 aborts before the remaining fields are consumed.
		if (v != 1)
			throw new PGPPacketException("Unsupported AEAD Encrypted Data version [" + v + "] (only 1 supported).");
		this.version = v;

		this.cipherAlgorithm = PGPSecretKeyType.read(is);
		this.aeadAlgorithm = PGPAEADAlgorithm.read(is);
		this.chunkBits = PGPFileHelper.readScalar1(is);
		// This check runs after both algorithm fields have been read, so a rejected packet has
		// already advanced the stream by four bytes.
		if (chunkBits > 56)
			throw new PGPPacketException("AEAD Encrypted Data chunk bits [" + chunkBits + "] is larger than 56.");
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, this.version);
		this.cipherAlgorithm.write(os);
		this.aeadAlgorithm.write(os);
		PGPFileHelper.writeScalar1(os, this.chunkBits);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public PGPSecretKeyType getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(PGPSecretKeyType cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public PGPAEADAlgorithm getAeadAlgorithm() {
		return aeadAlgorithm;
	}

	public void setAeadAlgorithm(PGPAEADAlgorithm aeadAlgorithm) {
		this.aeadAlgorithm = aeadAlgorithm;
	}

	public int getChunkBits() {
		return chunkBits;
	}

	public int getChunkSize() {
		// Size is 2 to the power chunkBits + 6, e.g. chunkBits 0 gives 64 bytes and chunkBits 6
		// gives 1 << 12 = 4096 bytes. From chunkBits 25 on the size does not fit an int, which
		// throws ArithmeticException.
		return Math.toIntExact(1L << (chunkBits + 6));
	}

	public int getNonceLength() {
		// OCB takes 15 bytes, GCM 12 and EAX 16.
		return aeadAlgorithm == PGPAEADAlgorithm.GCM ? 12 : aeadAlgorithm == PGPAEADAlgorithm.EAX ? 16 : 15;
	}

	public void setChunkBits(int chunkBits) {
		this.chunkBits = chunkBits;
	}

	public byte[] makeAADHeader() {
		// Built from the current fields, so both algorithms must be set first; each value is cut
		// to one byte.
		return new byte[] {
			(byte) 0xd4,
			(byte) version,
			(byte) cipherAlgorithm.getTag(),
			(byte) aeadAlgorithm.getTag(),
			(byte) chunkBits
		};
	}

	public AEADCipher makeAEADCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Only the three AES key sizes pass, and the helper is then chosen by AEAD mode alone, so
		// key size never changes which class is built.
		if (cipherAlgorithm != PGPSecretKeyType.AES128 && cipherAlgorithm != PGPSecretKeyType.AES192 && cipherAlgorithm != PGPSecretKeyType.AES256)
			throw new IllegalArgumentException("AEAD Ciphers only supported for AES");
		switch (aeadAlgorithm) {
			case OCB:
				return new OCBAEADCipher();
			case GCM:
				return new GCMAEADCipher();
		default:
			throw new IllegalArgumentException("Unsupported AEAD alogorithm [" + aeadAlgorithm + "] given.");
		}
	}

	@Override
	public String toString() {
		return "PGPAEADEncryptedDataPacket [version=" + version + ", cipherAlgorithm=" + cipherAlgorithm + ", aeadAlgorithm=" + aeadAlgorithm + ", chunkBits=" + chunkBits + "]";
	}
}
