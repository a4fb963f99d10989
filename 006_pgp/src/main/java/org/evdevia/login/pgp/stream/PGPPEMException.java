/*
 * ASCII armor (PEM) that can't be read: wrong header or trailer, or a wrong checksum.
 */
package org.evdevia.login.pgp.stream;

import java.io.IOException;

public class PGPPEMException extends IOException {
	private static final long serialVersionUID = 1L;

	public PGPPEMException(String message) {
		super(message);
	}
}
