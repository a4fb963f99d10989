/*
 * A filter stream without mark and reset, for streams whose position is counted by the reader.
 */
package org.evdevia.login.pgp.helper;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NoMarkInputStream extends FilterInputStream {
	public NoMarkInputStream(InputStream in) {
		super(in);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void mark(int readlimit) {
	}

	@Override
	public synchronized void reset() throws java.io.IOException {
		throw new java.io.IOException("mark/reset not supported");
	}
}
