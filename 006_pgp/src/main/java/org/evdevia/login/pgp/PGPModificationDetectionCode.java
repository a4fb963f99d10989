/*
 * Holds the body of a modification detection code packet as a raw 20-byte value that is read and
 * written unchanged and shown in hex by toString.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.helper.HexHelper;

public class PGPModificationDetectionCode extends PGPPacket {

	private static final long serialVersionUID = -8302816477998387548L;

	private byte[] mdc;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.modificationDetectionCode;
	}

	@Override
	public void read(final InputStream is, final PGPKeyRegistry registry) throws IOException {
		// At end of stream readNBytes returns fewer than 20 bytes without throwing.
		this.mdc = is.readNBytes(20);
	}

	@Override
	public void write(final OutputStream os) throws IOException {
		os.write(mdc);
	}

	public byte[] getMdc() {
		return mdc;
	}

	public void setMdc(byte[] mdc) {
		this.mdc = mdc;
	}

	@Override
	public String toString() {
		return "PGPModificationDetectionCode [mdc=" + HexHelper.formatHex(mdc) + "]";
	}
}
