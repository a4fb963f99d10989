/*
 * Decrypts one chunked AEAD object from the wrapped stream. The stream holds a nonce, then chunks
 * of ciphertext each followed by a tag, then a lone final tag that also authenticates the total
 * plaintext length. When the window obuf[ostart..oend) runs dry, read calls bumpOutputData. That
 * call refills inbuf through bumpNextChunk, derives the chunk's nonce and additional data in
 * openChunk, and decrypts one chunk into obuf.
 */
package org.evdevia.login.pgp.helper;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This input stream performs AEAD decryption for one single object (chunked message part, session key packet).
 * 
 */
public class PGPAEADInputStream extends FilterInputStream {
	private final Logger log = LoggerFactory.getLogger(PGPAEADInputStream.class);

	private final AEADCipher aead;
	private final Key key;
	private final byte[] aad;
	private final int nonceLength;
	private final int chunkSize;
	/**
	 * Sized for one chunk of ciphertext plus its tag, and the final tag (getBlockSize bytes each),
	 * so a refill sees whether the stream ends right after a chunk.
	 */
	private final byte[] inbuf;
	private final byte[] obuf;
	private final byte[] currentNonce;
	
	/**
	 * Read lazily from the first nonceLength bytes of the stream on the first refill; openChunk
	 * needs it non-null and at least 8 bytes long.
	 */
	private byte[] nonce0;
	
	// index of bytes consumed by AEAD
	private int ibuf;
	// end of complete chunk in inbuf[], might be less than number of bytes in input buffer
	private int echunk;
	// number of bytes in input buffer
	private int ebuf;
	// begin/end of decrypted, unconsumed data in output buffer
	private int ostart;
	private int oend;
	
	// index of chunk, for AEAD additional data and nonce handling.
	private int ichunk;
	// total byte count until now, for getting back the original number of bytes (e.g. session key packets)
	private long totalBytes;
	
	// At the end of the AEAD encrypted stream, the trailing tag will be contained at the end of the last chunk.
	private boolean eof;
	
	public PGPAEADInputStream(InputStream in, AEADCipher aead, Key key, int nonceLength, byte[] aad,
					int chunkSize) {
		super(in);
		this.aead = aead;
		this.key = key;
		this.aad = aad;
		this.nonceLength = nonceLength;
		this.chunkSize = chunkSize;
		this.inbuf = new byte[chunkSize + 2 * aead.getBlockSize()];
		this.obuf = new byte[chunkSize];
		this.currentNonce = new byte[nonceLength];
	}
	
	public int getChunkSize() {
		return chunkSize;
	}
	
	/**
	 * Shifts the unconsumed tail of inbuf to the front, fills inbuf until it is full or the stream
	 * ends (a read of 0 also counts as the end), then sets echunk to at most one chunk and its tag.
	 * At the end the last getBlockSize bytes are held back as the final tag. With chunkSize 16 and
	 * block size 16, a 48-byte body gives refills of 48 bytes (echunk 32) and then 16 bytes, where
	 * echunk stays 16 because 16 is not greater than 16.
	 */
	protected void bumpNextChunk() throws IOException {
		if (nonce0 == null) {
			nonce0 = in.readNBytes(nonceLength);
		}

		if (ibuf > 0) {
			System.arraycopy(inbuf, ibuf, inbuf, 0, ebuf - ibuf);
			ebuf -= ibuf;
			ibuf = 0;
		}
		while (!eof && ebuf < this.inbuf.length) {
			int n = in.read(inbuf, ebuf, inbuf.length - ebuf);
			if (n <= 0) {
				eof = true;
			} else {
				ebuf += n;
			}
		}
		
		// handle last chunk
		if (eof && ebuf > aead.getBlockSize()) {
			echunk = ebuf - aead.getBlockSize();
		} else {
			echunk = Math.min(ebuf, chunkSize + aead.getBlockSize());
		}
		
		if (log.isDebugEnabled()) {
			log.debug("bumpNextChunk(): ibuf,echunk,ebuf,eof={},{},{},{}", 
					ibuf, echunk, ebuf, eof);
		}
	}

	/**
	 * True only when input is exhausted and exactly one tag's worth of bytes remains. That lone
	 * tag is the final chunk, which yields no plaintext. It relies on the compaction in
	 * bumpNextChunk having reset ibuf to 0.
	 */
	protected boolean isLastChunk() {
		return eof && ebuf == aead.getBlockSize();
	}
	
	/**
	 * Re-initialises the cipher for chunk ichunk. The nonce is nonce0 with its last 8 bytes XORed
	 * with the big-endian chunk index, so chunk 2 changes only the last byte (XOR 0x02). The
	 * additional data is aad, then that index, then, for the final chunk only, the 8-byte
	 * plaintext total. This must run after bumpNextChunk, and it advances ichunk.
	 */
	protected boolean openChunk() throws InvalidKeyException, IllegalArgumentException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		System.arraycopy(nonce0, 0, currentNonce, 0, nonce0.length-8);
		byte[] ich = PGPFileHelper.formatScalar8(ichunk);
		for (int i = 0; i < 8; ++i) {
			currentNonce[nonce0.length-8 + i] = (byte) (nonce0[nonce0.length-8 +i] ^ ich[i]);
		}
		aead.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, currentNonce));
		aead.processAADBytes(aad, 0, aad.length);
		aead.processAADBytes(ich, 0, 8);
		boolean last = isLastChunk();
		if (last) {
			byte[] tb = PGPFileHelper.formatScalar8(totalBytes);
			aead.processAADBytes(tb, 0, 8);
		}
		ichunk++;
		return last;
	}
	
	/**
	 * Read and decrypt (AEAD) the next chunk.
	 * @return whether new decrypted data is available in the output buffer.
	 * @throws IOException on read errors or AEAD failures.
	 */
	protected boolean bumpOutputData() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("bumpOutputData(): ibuf,echunk,ebuf={},{},{}", 
					ibuf, echunk, ebuf);
		}

		try {
			if (eof && ibuf == ebuf) {
				// EOF, and all data read
				return false;
			}
			
			bumpNextChunk();
			
			boolean last = openChunk();
			int nin = echunk - ibuf;
			int n = aead.processBytes(inbuf, ibuf, nin, obuf, 0);
			ibuf += nin;
			n += aead.doFinal(obuf, n);
			
			// Only plaintext is counted, so the final chunk's additional data equals the byte
			// total the writer counted.
			if (n > 0) {
				// we got some new data
				this.totalBytes += n;
				ostart = 0;
				oend = n;
				return true;
			}
			else if (last) {
				// EOF at 'last' message part
				return false;
			} else {
				throw new EOFException("Unexpected end of AEAD stream in chunk [" + ichunk + "]");
			}
		} catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | IllegalArgumentException | InvalidAlgorithmParameterException e) {
			// Error in AEAD (wrong tag, etc).
			throw new IOException("AEAD exception in chunk [" + ichunk + "]", e);
		}
	}

	@Override
	public int read() throws IOException {
		if (ostart >= oend) {
			if (!bumpOutputData()) {
				return -1;
			}
		}
		// Masking returns 0..255 so a 0xFF byte is not confused with -1.
		return (int)obuf[ostart++] & 0xFF;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (ostart >= oend) {
			if (!bumpOutputData()) {
				return -1;
			}
		}
		// Never spans two chunks in one call, so a caller wanting len bytes must loop.
		int ret = Math.min(len, oend - ostart);
		System.arraycopy(obuf, ostart, b, off, ret);
		ostart += ret;
		return ret;
	}
}
