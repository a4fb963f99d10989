/*
 * A subpacket of a type this package doesn't interpret; its body is kept as bytes.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.helper.HexHelper;

/**
 * Keeps the body of a subpacket type that has no class of its own as raw bytes. read takes
 * everything left in the subpacket stream, and write and getBodySize give back those same bytes,
 * so the subpacket is written out unchanged.
 */
public class PGPCommonSubpacket extends PGPSubpacket {
	private static final long serialVersionUID = 1L;

	private final PGPSubpacketType type;
	private byte[] body;

	public PGPCommonSubpacket(PGPSubpacketType type) {
		this.type = type;
	}

	@Override
	public PGPSubpacketType getType() {
		return type;
	}

	@Override
	public void read(InputStream is) throws IOException {
		// The stream ends where the subpacket ends, so readAllBytes takes exactly the body. body
		// stays null until read runs, and getBodySize and write both depend on it.
		body = is.readAllBytes();
	}

	@Override
	public long getBodySize() {
		return body.length;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		os.write(body);
	}

	@Override
	public String toString() {
		return "\n  PGPCommonSubpacket " + type + " " + HexHelper.formatHex(body);
	}
}
