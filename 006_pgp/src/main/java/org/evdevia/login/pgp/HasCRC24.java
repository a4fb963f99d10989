/*
 * Implemented by types that can report a CRC-24 checksum via getCRC24.
 */
package org.evdevia.login.pgp;

public interface HasCRC24 {
	int getCRC24();
}
