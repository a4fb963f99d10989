/*
 * Base for packet bodies. Each subclass reports its PGPPacketType, parses its body from a stream
 * with access to a key registry, and serializes it back. isHasBody defers to the type.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public abstract class PGPPacket implements Serializable {

	private static final long serialVersionUID = -5004896894371152313L;

	public abstract PGPPacketType getType();

	public final boolean isHasBody() {
		return getType().isHasBody();
	}

	public abstract void read(final InputStream is, PGPKeyRegistry registry) throws IOException;

	public abstract void write(OutputStream os) throws IOException;
}
