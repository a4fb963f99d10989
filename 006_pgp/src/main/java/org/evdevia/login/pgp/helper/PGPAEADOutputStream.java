/*
 * Encrypts everything written into one chunked AEAD object, in the layout PGPAEADInputStream
 * reads: nonce0, each chunk's ciphertext and tag, then a final tag over no data. Writes buffer
 * plaintext in inbuf, and a full buffer goes to spillChunk only when more data arrives. close
 * flushes any partial chunk, writes the final tag and closes the wrapped stream, so the output is
 * incomplete until close runs.
 */
package org.evdevia.login.pgp.helper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * This output stream performs AEAD encryption for one single object (chunked message part, session key packet).
 * 
 */
public class PGPAEADOutputStream extends FilterOutputStream {

	private final AEADCipher aead;
	private final Key key;
	private final byte[] aad;
	private final int chunkSize;
	private final byte[] inbuf;
	/**
	 * Leaves room for a chunk's ciphertext plus its tag.
	 */
	private final byte[] obuf;
	private final byte[] currentNonce;
	private final byte[] nonce0;
	
	private int ebuf;
	private int ichunk;
	private boolean closed;
	private long totalBytes;
	
	public PGPAEADOutputStream(OutputStream out, AEADCipher aead, Key key, byte[] nonce0,
					byte[] aad, int chunkSize) {
		super(out);
		this.aead = aead;
		this.key = key;
		this.nonce0 = nonce0;
		this.aad = aad;
		this.chunkSize = chunkSize;
		this.inbuf = new byte[chunkSize];
		this.obuf = new byte[chunkSize + aead.getBlockSize()];
		this.currentNonce = new byte[nonce0.length];
	}
	
	public int getChunkSize() {
		return chunkSize;
	}
	
	/**
	 * Encrypts the ebuf buffered bytes as chunk ichunk, using the nonce and additional data built
	 * as in PGPAEADInputStream.openChunk. With last set it encrypts nothing and emits only a tag
	 * whose additional data adds totalBytes, which by then holds the whole plaintext length. If
	 * nothing was ever written, the output is just nonce0 and this tag.
	 */
	protected void spillChunk(boolean last) throws IOException {
		if (ichunk == 0) {
			// first chunk, spill nonce0
			out.write(nonce0);
		}
		System.arraycopy(nonce0, 0, currentNonce, 0, nonce0.length-8);
		byte[] ich = PGPFileHelper.formatScalar8(ichunk);
		for (int i = 0; i < 8; ++i) {
			currentNonce[nonce0.length-8 + i] = (byte) (nonce0[nonce0.length-8 +i] ^ ich[i]);
		}
		try {
			aead.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, currentNonce));
			aead.processAADBytes(aad, 0, aad.length);
			aead.processAADBytes(ich, 0, 8);
			if (last) {
				byte[] tb = PGPFileHelper.formatScalar8(totalBytes);
				aead.processAADBytes(tb, 0, 8);
			}
			ichunk++;
			int n;
			if (last) {
				n = 0;
			} else {
				n = aead.processBytes(inbuf, 0, ebuf, obuf, 0);
				totalBytes += ebuf;
				ebuf = 0;
			}
			n += aead.doFinal(obuf, n);
			out.write(obuf, 0, n);
		} catch (InvalidKeyException | IllegalArgumentException | ShortBufferException | IllegalBlockSizeException
						| BadPaddingException | InvalidAlgorithmParameterException e) {
			throw new IOException("AEAD exception in chunk [" + ichunk + "]", e);
		}
	}
	
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			if (ebuf > 0) {
				spillChunk(false);
			}
			spillChunk(true);
		} finally {
			out.close();
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Spilling is deferred, so exactly chunkSize bytes produce their single data chunk only
		// from close, just before the final tag.
		if (ebuf >= inbuf.length) {
			spillChunk(false);
		}
		inbuf[ebuf++] = (byte) b;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (ebuf >= inbuf.length) {
				spillChunk(false);
			}
			// Copies as much as fits. With chunkSize 16, ebuf 10 and len 20, it copies 6, then
			// spills on the next pass and copies the other 14.
			int n = Math.min(len, inbuf.length - ebuf);
			System.arraycopy(b, off, inbuf, ebuf, n);
			ebuf += n;
			off += n;
			len -= n;
		}
	}
}
