/*
 * A DSA or ECDSA signature: the MPIs r and s; the JCE takes them DER-encoded as a SEQUENCE of two
 * INTEGERs.
 */
package org.evdevia.login.pgp.sub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * Holds the two MPIs of a DSA or ECDSA signature, reads and writes them in stream order r then s,
 * and rebuilds them as the DER SEQUENCE that a JCE verifier takes. The public constructor marks
 * the data as ECDSA, while read keeps whichever key type the caller passes.
 */
public class PGPDSASignatureData extends PGPSignatureData {
	private static final long serialVersionUID = 1L;

	private final BigInteger r;
	private final BigInteger s;
	private final PGPPublicKeyType format;

	public PGPDSASignatureData(BigInteger r, BigInteger s) {
		this(r, s, PGPPublicKeyType.ECDSA);
	}

	private PGPDSASignatureData(BigInteger r, BigInteger s, PGPPublicKeyType format) {
		this.r = r;
		this.s = s;
		this.format = format;
	}

	@Override
	public PGPPublicKeyType getFormat() {
		return format;
	}

	@Override
	public byte[] getJceSignature(PGPPublicKey key) {
		// toByteArray gives the minimal two's-complement form. It adds a leading zero octet when
		// the top bit is set, which is exactly the content of a DER INTEGER.
		final byte[] rb = r.toByteArray();
		final byte[] sb = s.toByteArray();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		derInteger(body, rb);
		derInteger(body, sb);
		final ByteArrayOutputStream der = new ByteArrayOutputStream();
		// 0x30 is the SEQUENCE tag. Example: 32-byte r and s with the top bit set become 33 bytes
		// each, or 35 bytes as INTEGERs, so the body is 70 bytes and the output starts 30 46, 72
		// bytes in all.
		der.write(0x30);
		derLength(der, body.size());
		der.writeBytes(body.toByteArray());
		return der.toByteArray();
	}

	private static void derInteger(ByteArrayOutputStream out, byte[] value) {
		// 0x02 is the INTEGER tag, followed by the length and the value bytes.
		out.write(0x02);
		derLength(out, value.length);
		out.writeBytes(value);
	}

	private static void derLength(ByteArrayOutputStream out, int length) {
		// DER length rules: below 128 is one octet; 128 to 255 is 0x81 plus one octet (200 gives
		// 81 C8); anything larger is 0x82 plus two big-endian octets.
		if (length < 0x80)
			out.write(length);
		else if (length < 0x100) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length & 0xff);
		}
	}

	public static PGPDSASignatureData read(InputStream is, PGPPublicKeyType format) throws IOException {
		final BigInteger r = PGPFileHelper.readMPI(is);
		final BigInteger s = PGPFileHelper.readMPI(is);
		return new PGPDSASignatureData(r, s, format);
	}

	@Override
	public void write(OutputStream os) throws IOException {
		PGPFileHelper.writeMPI(os, r);
		PGPFileHelper.writeMPI(os, s);
	}

	@Override
	public String toString() {
		return "PGPDSASignatureData [r=" + r + ", s=" + s + "]";
	}
}
