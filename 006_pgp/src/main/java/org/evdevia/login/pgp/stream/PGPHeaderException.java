/*
 * A PGP packet or subpacket header that can't be read.
 */
package org.evdevia.login.pgp.stream;

import java.io.IOException;

public class PGPHeaderException extends IOException {
	private static final long serialVersionUID = 1L;

	public PGPHeaderException(String message) {
		super(message);
	}
}
