/*
 * One signature subpacket: its type, and its body as read from and written to a stream scoped to
 * it.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;


public abstract class PGPSubpacket implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract PGPSubpacketType getType();

	/** Reads the body from a stream that ends with it. */
	public abstract void read(InputStream is) throws IOException;

	public abstract long getBodySize();

	public abstract void write(OutputStream os) throws IOException;
}
