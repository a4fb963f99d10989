/*
 * Abstracts an authenticated cipher behind a block-cipher style API. Callers init with mode, key
 * and parameters, feed associated data through processAADBytes, stream payload through
 * processBytes, and finish with doFinal. GCMAEADCipher backs it with javax.crypto.
 */
package org.evdevia.login.pgp.helper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public interface AEADCipher {
	void init(int opMode, Key key, AlgorithmParameterSpec parameters) throws IllegalArgumentException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException;

	String getAlgorithmName();

	int getOutputSize(int len);

	int getBlockSize();

	/**
	 * Associated data is authenticated but not encrypted, and callers supply it before any payload
	 * bytes.
	 */
	void processAADBytes(byte[] input, int off, int len) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	int processBytes(byte[] input, int inOff, int len, byte[] output, int outOff) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	int doFinal(byte[] output, int outOff) throws IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	void reset() throws IllegalBlockSizeException, BadPaddingException, ShortBufferException;
}
