/*
 * Extends GCMParameterSpec, keeping its tag length in bits and its nonce, and adds an optional
 * associated-text array that the two- and four-argument constructors leave null.
 */
package org.evdevia.login.pgp.helper;

import javax.crypto.spec.GCMParameterSpec;

public class OCBParameterSpec extends GCMParameterSpec {
	private final byte[] associatedText;

	public OCBParameterSpec(final int tLen, final byte[] src) {
		super(tLen, src);
		this.associatedText = null;
	}

	public OCBParameterSpec(final int tLen, final byte[] src, final int offset, final int len) {
		super(tLen, src, offset, len);
		this.associatedText = null;
	}

	public OCBParameterSpec(final int tLen, final byte[] src, final byte[] associatedText) {
		super(tLen, src);
		this.associatedText = associatedText;
	}

	public OCBParameterSpec(final int tLen, final byte[] src, final int offset, final int len, final byte[] associatedText) {
		super(tLen, src, offset, len);
		this.associatedText = associatedText;
	}

	/**
	 * Returns a copy, so callers cannot alter the stored array, or null when none was given; the
	 * constructors store the array passed without copying.
	 */
	public byte[] getAssociatedText() {
		return associatedText == null ? null : associatedText.clone();
	}
}
