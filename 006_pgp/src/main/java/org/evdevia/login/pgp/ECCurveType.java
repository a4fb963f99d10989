/*
 * Lists the supported elliptic curves, each with its encoded OID, a prime size in bytes, a flavor
 * and a JCE algorithm name. It reads and writes a curve as a length-prefixed OID. Lookup by OID
 * goes through a map keyed by the array hash of the OID bytes.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public enum ECCurveType implements Tagged {
	secp256r1(new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7}, 32, ECCurveFlavor.Weierstrass, "secp256r1"),
	secp384r1(new byte[] {0x2b, (byte) 0x81, 4, 0, 34}, 48, ECCurveFlavor.Weierstrass, "secp384r1"),
	secp521r1(new byte[] {0x2b, (byte) 0x81, 4, 0, 35}, 66, ECCurveFlavor.Weierstrass, "secp521r1"),
	brainpoolP256r1(new byte[] {0x2b, 0x24, 3, 3, 2, 8, 1, 1, 7}, 32, ECCurveFlavor.Weierstrass, "brainpoolP256r1"),
	brainpoolP512r1(new byte[] {0x2b, 0x24, 3, 3, 2, 8, 1, 1, 0x0d}, 64, ECCurveFlavor.Weierstrass,
			"brainpoolP512r1"),
	Ed25519(new byte[] {0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0xda, 0x47, 0x0f, 0x01}, 32, ECCurveFlavor.EdwardsSign,
			"Ed25519"),
	Curve25519(new byte[] {0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x97, 0x55, 0x01, 0x05, 0x01}, 32,
			ECCurveFlavor.EdwardsKeyAgreement, "X25519"),

	;

	private final byte[] oid;
	private final int tag;
	private final int primeBytes;
	private final ECCurveFlavor flavor;
	private final String jceName;
	private static final Map<Integer, ECCurveType> typesByTag = Tagged.makeTagMap(ECCurveType.class);

	ECCurveType(final byte[] oid, final int primeBytes, final ECCurveFlavor flavor, String jceName) {
		this.oid = oid;
		// The tag is the array hash of the OID, so a lookup key can be computed from raw bytes
		// read off a stream.
		this.tag = Arrays.hashCode(this.oid);
		this.primeBytes = primeBytes;
		this.flavor = flavor;
		this.jceName = jceName;
	}

	@Override
	public int getTag() {
		return this.tag;
	}

	public int getLength() {
		return this.oid.length;
	}

	public boolean isOid(final byte[] oid) {
		return Arrays.equals(this.oid, oid);
	}

	public int getPrimeBytes() {
		return this.primeBytes;
	}

	/**
	 * Copies the OID into a new direct buffer and flips it, so the result reads from position 0 up
	 * to the OID length and callers never touch the enum's own array.
	 */
	public ByteBuffer getOid() {
		ByteBuffer ret = ByteBuffer.allocateDirect(this.oid.length);
		ret.put(oid);
		ret.flip();
		return ret;
	}

	public ECCurveFlavor getFlavor() {
		return this.flavor;
	}

	public String getJceName() {
		return this.jceName;
	}

	public static ECCurveType getByOid(final byte[] oid) {
		int tag = Arrays.hashCode(oid);
		ECCurveType ret = typesByTag.get(tag);
		// The hash only narrows the search; comparing the full bytes rejects a different OID whose
		// hash happens to match.
		if (ret == null || !ret.isOid(oid))
			throw new IllegalArgumentException("Unknown ECC curve OID [" + HexHelper.formatHex(oid) + "].");
		return ret;
	}

	public static ECCurveType read(final InputStream is) throws IOException {
		final int len = PGPFileHelper.readScalar1(is);
		// The length comes from a single byte. The longest OID listed, Curve25519's, is exactly 10
		// bytes, so larger values cannot match and are refused before any bytes are read.
		if (len > 10)
			throw new IllegalArgumentException("Lillegal ECC curve OID length [" + len + "] (must be <= 10).");
		return getByOid(PGPFileHelper.readBytes(is, len));
	}

	public void write(final OutputStream os) throws IOException {
		// Writes the layout read expects: one length byte, then the OID bytes.
		os.write(getLength());
		os.write(oid);
	}
}
