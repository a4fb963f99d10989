/*
 * The keygrip under which gpg-agent keeps a private key: the SHA-1 over the public key as
 * libgcrypt sees it. RSA hashes the modulus (with a leading zero byte when its top bit is set).
 * Elliptic curves hash the curve's p, a, b, g, n and the public point q, each as
 * "(1:NAMELEN:VALUE)"; magnitudes are unsigned big-endian, g is 04||x||y, and q is the
 * uncompressed point for Weierstrass curves and the 32 native bytes for Ed25519 and Curve25519.
 */
package org.evdevia.login.pgp.gpg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.evdevia.login.pgp.PGPKeyHash;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public final class GPGKeyGrip {
	/**
	 * p = 2^255 - 19 is the field prime of both curves below, and N25519 is the n they share as
	 * well.
	 */
	private static final BigInteger P25519 = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
	private static final BigInteger N25519 = BigInteger.TWO.pow(252).add(new BigInteger("14def9dea2f79cd65812631a5cf5d3ed", 16));
	/**
	 * Each array follows the layout curve(MessageDigest, BigInteger[], byte[]) reads: index 0 p, 1
	 * a, 2 b, 3 and 4 the x and y of the generator, 5 n.
	 */
	private static final BigInteger[] ED25519 = { P25519, BigInteger.ONE,
			new BigInteger("2dfc9311d490018c7338bf8688861767ff8ff5b2bebe27548a14b235eca6874a", 16),
			new BigInteger("216936d3cd6e53fec0a4e231fdd6dc5c692cc7609525a7b2c9562d608f25d51a", 16),
			new BigInteger("6666666666666666666666666666666666666666666666666666666666666658", 16), N25519 };
	private static final BigInteger[] CURVE25519 = { P25519, BigInteger.valueOf(0x01db41), BigInteger.ONE, BigInteger.valueOf(9),
			new BigInteger("20ae19a1b8a086b4e01edd2c7748d14c923d4d7e6d7c61b229e9c5a27eced3d9", 16), N25519 };

	private GPGKeyGrip() {
	}

	public static PGPKeyHash calculateKeyGrip(PGPPublicKey key) throws NoSuchAlgorithmException {
		// A single SHA-1 is fed by whichever branch matches the JCE key class; its 20-byte digest
		// is the keygrip.
		final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		if (key.getJcePublicKey() instanceof RSAPublicKey) {
			sha1.update(((RSAPublicKey) key.getJcePublicKey()).getModulus().toByteArray());
		} else if (key.getJcePublicKey() instanceof ECPublicKey) {
			final ECPublicKey ec = (ECPublicKey) key.getJcePublicKey();
			final ECParameterSpec params = ec.getParams();
			// n is the field size in bytes, rounded up: 256 bits give 32 and 521 bits give 66, so
			// each point encodes to 1 + 2n bytes (65 or 133).
			final int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
			curve(sha1, ((ECFieldFp) params.getCurve().getField()).getP(), params.getCurve().getA(), params.getCurve().getB(),
					point(params.getGenerator(), n), params.getOrder(), point(ec.getW(), n));
		} else if (key.getJcePublicKey() instanceof EdECPublicKey) {
			final byte[] q = new byte[32];
			// The Ed25519 key goes into q as its 32 encoded bytes rather than as an uncompressed
			// point.
			PGPFileHelper.putEdECPoint(((EdECPublicKey) key.getJcePublicKey()).getPoint(), q, 0, 32);
			curve(sha1, ED25519, q);
		} else if (key.getJcePublicKey() instanceof XECPublicKey) {
			final byte[] q = new byte[32];
			// For X25519 only the u coordinate is hashed, written little-endian in 32 bytes.
			PGPFileHelper.putBigIntegerLE(((XECPublicKey) key.getJcePublicKey()).getU(), q, 0, 32);
			curve(sha1, CURVE25519, q);
		} else
			throw new IllegalArgumentException("No keygrip for key type [" + key.getKeyType() + "].");
		return new PGPKeyHash(4, sha1.digest());
	}

	private static void curve(MessageDigest md, BigInteger[] c, byte[] q) {
		// The generator becomes 0x04 followed by x and y in 32 bytes each, 65 bytes in all.
		final byte[] g = new byte[65];
		g[0] = 4;
		PGPFileHelper.putBigInteger(c[3], g, 1, 32);
		PGPFileHelper.putBigInteger(c[4], g, 33, 32);
		curve(md, c[0], c[1], c[2], g, c[5], q);
	}

	private static void curve(MessageDigest md, BigInteger p, BigInteger a, BigInteger b, byte[] g, BigInteger n, byte[] q) {
		// The order p, a, b, g, n, q is part of the hash input; changing it changes every keygrip.
		part(md, 'p', unsigned(p));
		part(md, 'a', unsigned(a));
		part(md, 'b', unsigned(b));
		part(md, 'g', g);
		part(md, 'n', unsigned(n));
		part(md, 'q', q);
	}

	private static byte[] point(ECPoint point, int n) {
		final byte[] ret = new byte[1 + 2 * n];
		ret[0] = 4;
		PGPFileHelper.putBigInteger(point.getAffineX(), ret, 1, n);
		PGPFileHelper.putBigInteger(point.getAffineY(), ret, 1 + n, n);
		return ret;
	}

	private static byte[] unsigned(BigInteger value) {
		final byte[] b = value.toByteArray();
		// Only the sign byte that toByteArray adds is dropped: 255 encodes as 00 FF and becomes
		// FF, while zero stays the single byte 00.
		return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
	}

	private static void part(MessageDigest md, char name, byte[] value) {
		// The header spells the element name and byte length in decimal: a 32-byte p yields
		// "(1:p32:", then the bytes, then ")".
		md.update(("(1:" + name + value.length + ":").getBytes(StandardCharsets.US_ASCII));
		md.update(value);
		md.update((byte) ')');
	}
}
