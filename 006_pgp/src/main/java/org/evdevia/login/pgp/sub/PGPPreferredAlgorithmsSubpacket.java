/*
 * A preference subpacket: one octet per algorithm tag, most preferred first. Tags of algorithms
 * this package doesn't know are kept on writing and left out of getAlgorithms.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

public abstract class PGPPreferredAlgorithmsSubpacket<T> extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private byte[] tags;

	protected abstract IntFunction<T> byTag();

	@Override
	public void read(InputStream is) throws IOException {
		tags = is.readAllBytes();
	}

	@Override
	public long getBodySize() {
		return tags.length;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		os.write(tags);
	}

	public List<T> getAlgorithms() {
		final List<T> ret = new ArrayList<>();
		for (byte tag : tags) {
			try {
				ret.add(byTag().apply(tag & 0xff));
			} catch (IllegalArgumentException e) {
				// an algorithm this package doesn't support
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return "\n  " + getClass().getSimpleName() + " " + getAlgorithms();
	}
}
