/*
 * Implements AEADCipher by delegating each call to one JCE Cipher in base/GCM/NoPadding form, with
 * AES as the default base and an optional named provider. The same instance is reused across
 * operations. init must come before any processing, and associated data must be passed before
 * payload, as JCE GCM requires.
 */
package org.evdevia.login.pgp.helper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class GCMAEADCipher implements AEADCipher {
	private final Cipher cipher;
	private int opMode;
	private Key key;
	private AlgorithmParameterSpec parameters;

	public GCMAEADCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		this("AES");
	}

	public GCMAEADCipher(final String baseAlgo) throws NoSuchAlgorithmException, NoSuchPaddingException {
		cipher = Cipher.getInstance(baseAlgo + "/GCM/NoPadding");
	}

	public GCMAEADCipher(final String baseAlgo, final String provider) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		cipher = Cipher.getInstance(baseAlgo + "/GCM/NoPadding", provider);
	}

	@Override
	public void init(final int opMode, final Key key, final AlgorithmParameterSpec parameters)
			throws IllegalArgumentException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		// For GCM the parameters must be a GCMParameterSpec, such as OCBParameterSpec, carrying
		// the tag length in bits and the nonce.
		cipher.init(opMode, key, parameters);
		this.opMode = opMode;
		this.key = key;
		this.parameters = parameters;
	}

	@Override
	public String getAlgorithmName() {
		return cipher.getAlgorithm();
	}

	@Override
	public int getOutputSize(final int len) {
		return cipher.getOutputSize(len);
	}

	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	@Override
	public void processAADBytes(final byte[] input, final int off, final int len) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		cipher.updateAAD(input, off, len);
	}

	@Override
	public int processBytes(final byte[] input, final int inOff, final int len, final byte[] output, final int outOff)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return cipher.update(input, inOff, len, output, outOff);
	}

	@Override
	public int doFinal(final byte[] output, final int outOff)
			throws IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// On encryption this writes the remaining ciphertext plus the tag. On decryption a tag
		// mismatch throws AEADBadTagException, a BadPaddingException.
		return cipher.doFinal(output, outOff);
	}

	@Override
	public void reset() throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
		// Initialises the cipher again as init left it. JCE refuses this in encrypt mode, as GCM
		// must not reuse a nonce for encryption.
		try {
			cipher.init(opMode, key, parameters);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Cannot reset GCM cipher.", e);
		}
	}
}
