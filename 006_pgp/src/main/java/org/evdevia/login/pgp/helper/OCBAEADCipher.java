/*
 * AES in OCB mode (RFC 7253) behind the AEADCipher interface, with a 128-bit tag. Associated data
 * and payload are collected until doFinal, which encrypts and appends the tag, or checks the tag
 * and decrypts.
 */
package org.evdevia.login.pgp.helper;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Nothing is emitted until doFinal, because the tag needs the checksum over the whole text;
 * processBytes only buffers, so memory grows with the message.
 */
public class OCBAEADCipher implements AEADCipher {
	private static final int BLOCK = 16;

	private final Cipher encryptor;
	private final Cipher decryptor;
	private final ByteArrayOutputStream aad = new ByteArrayOutputStream();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int opMode;
	private byte[] nonce;
	/**
	 * lStar is E(0^128), lDollar its double, and l[i] the double of l[i-1], starting from the
	 * double of lDollar; they depend only on the key, so init computes them once.
	 */
	private byte[] lStar;
	private byte[] lDollar;
	private byte[][] l;

	public OCBAEADCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		encryptor = Cipher.getInstance("AES/ECB/NoPadding");
		decryptor = Cipher.getInstance("AES/ECB/NoPadding");
	}

	@Override
	public void init(int opMode, Key key, AlgorithmParameterSpec parameters)
			throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// Only a 128-bit tag is accepted; the nonce block in initialOffset leaves its top
		// tag-length bits at zero, which matches 128 mod 128 = 0.
		if (!(parameters instanceof GCMParameterSpec) || ((GCMParameterSpec) parameters).getTLen() != 128)
			throw new InvalidAlgorithmParameterException("OCB takes a GCMParameterSpec with a 128-bit tag.");
		this.opMode = opMode;
		this.nonce = ((GCMParameterSpec) parameters).getIV();
		// At most 15 bytes, so at least one byte before the nonce remains to carry the marker bit
		// set in initialOffset.
		if (nonce.length > 15)
			throw new InvalidAlgorithmParameterException("OCB nonce longer than 15 bytes.");
		encryptor.init(Cipher.ENCRYPT_MODE, key);
		decryptor.init(Cipher.DECRYPT_MODE, key);
		lStar = e(new byte[BLOCK]);
		lDollar = twice(lStar);
		l = new byte[64][];
		l[0] = twice(lDollar);
		for (int i = 1; i < l.length; i++)
			l[i] = twice(l[i - 1]);
		aad.reset();
		data.reset();
	}

	@Override
	public String getAlgorithmName() {
		return "AES/OCB/NoPadding";
	}

	@Override
	public int getOutputSize(int len) {
		// Encryption adds the 16-byte tag, and decryption strips it, floored at zero: 40 bytes
		// buffered for decryption give 24.
		return opMode == Cipher.ENCRYPT_MODE ? data.size() + len + BLOCK : Math.max(0, data.size() + len - BLOCK);
	}

	@Override
	public int getBlockSize() {
		return BLOCK;
	}

	@Override
	public void processAADBytes(byte[] input, int off, int len) {
		aad.write(input, off, len);
	}

	@Override
	public int processBytes(byte[] input, int inOff, int len, byte[] output, int outOff) {
		data.write(input, inOff, len);
		return 0;
	}

	@Override
	public int doFinal(byte[] output, int outOff) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		final byte[] in = data.toByteArray();
		final boolean encrypt = opMode == Cipher.ENCRYPT_MODE;
		// Input shorter than 16 bytes cannot hold the tag, so it fails as a bad tag.
		if (!encrypt && in.length < BLOCK)
			throw new AEADBadTagException("OCB input shorter than the tag.");
		final int textLength = encrypt ? in.length : in.length - BLOCK;
		if (output.length - outOff < (encrypt ? textLength + BLOCK : textLength))
			throw new ShortBufferException();
		final byte[] text = new byte[textLength];
		final byte[] offset = initialOffset();
		final byte[] checksum = new byte[BLOCK];
		final int full = textLength / BLOCK;
		for (int i = 1; i <= full; i++) {
			// Offset_i = Offset_{i-1} xor L_{ntz(i)}: block 1 uses l[0], block 2 l[1], block 3
			// l[0], block 4 l[2].
			xorInto(offset, l[Integer.numberOfTrailingZeros(i)]);
			final byte[] block = Arrays.copyOfRange(in, (i - 1) * BLOCK, i * BLOCK);
			xorInto(block, offset);
			final byte[] out = encrypt ? e(block) : d(block);
			xorInto(out, offset);
			System.arraycopy(out, 0, text, (i - 1) * BLOCK, BLOCK);
			// The checksum always sums plaintext: the input when encrypting, the deciphered block
			// when decrypting.
			xorInto(checksum, encrypt ? Arrays.copyOfRange(in, (i - 1) * BLOCK, i * BLOCK) : out);
		}
		final int rest = textLength - full * BLOCK;
		if (rest > 0) {
			// A partial last block is not enciphered but xored with E(offset xor L_*); 20 bytes of
			// text give one full block and a 4-byte tail.
			xorInto(offset, lStar);
			final byte[] pad = e(offset);
			final byte[] last = new byte[BLOCK];
			for (int j = 0; j < rest; j++) {
				text[full * BLOCK + j] = (byte) (in[full * BLOCK + j] ^ pad[j]);
				last[j] = encrypt ? in[full * BLOCK + j] : text[full * BLOCK + j];
			}
			// The tail enters the checksum as plaintext padded with 0x80 and zeros; with a 4-byte
			// tail, last[4] is 0x80.
			last[rest] = (byte) 0x80;
			xorInto(checksum, last);
		}
		xorInto(checksum, offset);
		xorInto(checksum, lDollar);
		// Tag = E(checksum xor offset xor L_$) xor HASH(aad); with no associated data, the hash is
		// a zero block and leaves the tag as is.
		final byte[] tag = e(checksum);
		xorInto(tag, hash(aad.toByteArray()));
		// Both buffers are cleared before the tag check, so after a mismatch the next message
		// starts empty.
		aad.reset();
		data.reset();
		if (encrypt) {
			System.arraycopy(text, 0, output, outOff, textLength);
			System.arraycopy(tag, 0, output, outOff + textLength, BLOCK);
			return textLength + BLOCK;
		}
		// Plaintext reaches output only after the tags match, so a message that fails the check
		// writes nothing.
		if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(in, textLength, in.length)))
			throw new AEADBadTagException("OCB tag mismatch.");
		System.arraycopy(text, 0, output, outOff, textLength);
		return textLength;
	}

	@Override
	public void reset() {
		aad.reset();
		data.reset();
	}

	/** Offset_0 of RFC 7253, 4.2, from the nonce. */
	private byte[] initialOffset() throws IllegalBlockSizeException, BadPaddingException {
		final byte[] n = new byte[BLOCK];
		System.arraycopy(nonce, 0, n, BLOCK - nonce.length, nonce.length);
		// This sets the bit just before the nonce: a 12-byte nonce fills bytes 4 to 15, and byte 3
		// gets 0x01.
		n[BLOCK - 1 - nonce.length] |= 1;
		// The low six bits of the last byte, 0 to 63, give the bit shift into Stretch; they are
		// cleared before enciphering to form Ktop.
		final int bottom = n[BLOCK - 1] & 0x3f;
		n[BLOCK - 1] &= (byte) 0xc0;
		final byte[] ktop = e(n);
		final byte[] stretch = Arrays.copyOf(ktop, 24);
		for (int i = 0; i < 8; i++)
			stretch[16 + i] = (byte) (ktop[i] ^ ktop[i + 1]);
		final byte[] offset = new byte[BLOCK];
		final int bytes = bottom / 8;
		final int bits = bottom % 8;
		// Offset_0 is Stretch shifted left by bottom bits: bottom 13 gives bytes 1 and bits 5, so
		// offset[i] joins stretch[i+1] << 5 with stretch[i+2] >>> 3; since bottom is at most 63,
		// reads stay within index 23.
		for (int i = 0; i < BLOCK; i++)
			offset[i] = (byte) (((stretch[i + bytes] & 0xff) << bits | (bits == 0 ? 0 : (stretch[i + bytes + 1] & 0xff) >>> (8 - bits))) & 0xff);
		return offset;
	}

	/** HASH(K, A) of RFC 7253, 4.1. */
	private byte[] hash(byte[] a) throws IllegalBlockSizeException, BadPaddingException {
		final byte[] sum = new byte[BLOCK];
		final byte[] offset = new byte[BLOCK];
		final int full = a.length / BLOCK;
		for (int i = 1; i <= full; i++) {
			xorInto(offset, l[Integer.numberOfTrailingZeros(i)]);
			final byte[] block = Arrays.copyOfRange(a, (i - 1) * BLOCK, i * BLOCK);
			xorInto(block, offset);
			xorInto(sum, e(block));
		}
		final int rest = a.length - full * BLOCK;
		if (rest > 0) {
			xorInto(offset, lStar);
			final byte[] last = new byte[BLOCK];
			System.arraycopy(a, full * BLOCK, last, 0, rest);
			// A partial associated-data block is padded with 0x80 and zeros and masked with offset
			// xor L_*, as in the payload path.
			last[rest] = (byte) 0x80;
			xorInto(last, offset);
			xorInto(sum, e(last));
		}
		return sum;
	}

	private byte[] e(byte[] block) throws IllegalBlockSizeException, BadPaddingException {
		return encryptor.doFinal(block);
	}

	private byte[] d(byte[] block) throws IllegalBlockSizeException, BadPaddingException {
		return decryptor.doFinal(block);
	}

	/** Doubling in GF(2^128) (RFC 7253, 2). */
	private static byte[] twice(byte[] s) {
		final byte[] r = new byte[BLOCK];
		for (int i = 0; i < BLOCK; i++)
			r[i] = (byte) ((s[i] << 1) | (i + 1 < BLOCK ? (s[i + 1] & 0xff) >>> 7 : 0));
		// When a set top bit is shifted out, the result is reduced by x^128 + x^7 + x^2 + x + 1,
		// which is xor 0x87 into the last byte.
		if ((s[0] & 0x80) != 0)
			r[BLOCK - 1] ^= (byte) 0x87;
		return r;
	}

	private static void xorInto(byte[] target, byte[] x) {
		for (int i = 0; i < BLOCK; i++)
			target[i] ^= x[i];
	}
}
