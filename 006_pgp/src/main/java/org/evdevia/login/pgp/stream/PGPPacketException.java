/*
 * A PGP packet whose content can't be read (unsupported version or algorithm, bad values).
 */
package org.evdevia.login.pgp.stream;

import java.io.IOException;

public class PGPPacketException extends IOException {
	private static final long serialVersionUID = 1L;

	public PGPPacketException(String message) {
		super(message);
	}

	public PGPPacketException(String message, Throwable cause) {
		super(message, cause);
	}
}
