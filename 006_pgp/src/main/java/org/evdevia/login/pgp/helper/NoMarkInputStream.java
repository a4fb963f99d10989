/*
 * A filter stream without mark and reset, for streams whose position is counted by the reader;
 * skip goes through read, so a subclass sees every byte.
 */
package org.evdevia.login.pgp.helper;

import java.io.FilterInputStream;
import java.io.IOException;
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
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && read() >= 0)
			skipped++;
		return skipped;
	}
}
