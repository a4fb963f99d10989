/*
 * Static codecs for OpenPGP wire values: big-endian unsigned scalars, timestamps and durations in
 * whole seconds, MPIs (a 2-octet bit count followed by the magnitude octets), and elliptic-curve
 * points and scalars carried inside MPIs. The fixed-length scalar readers and readBytes throw
 * EOFException on short input, and the MPI and point readers throw IllegalArgumentException on
 * malformed values. Writers either append to an OutputStream or fill a caller's array at an
 * offset. Weierstrass points use a 0x04 prefix with big-endian coordinates. EdEC and XEC values
 * use a 0x40 prefix and little-endian octets, which the helpers reverse to and from BigInteger's
 * big-endian order.
 */
package org.evdevia.login.pgp.helper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EdECPoint;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.evdevia.login.pgp.ECCurveType;

/**
 * Helper class for reading/writing various components of OpenPGP files.
 * 
 */
public abstract class PGPFileHelper {

	/**
	 * The stream holds 4-octet unsigned seconds since the epoch, scaled here to milliseconds.
	 */
	public static Instant readInstant(final InputStream is) throws IOException {
		long millis = 1000L * readScalar4(is);
		return Instant.ofEpochMilli(millis);
	}

	public static Duration readDuration(final InputStream is) throws IOException {
		long seconds = readScalar4(is);
		return Duration.ofSeconds(seconds);
	}
	
	/**
	 * Returns a long because the unsigned value can exceed Integer.MAX_VALUE; FF FF FF FF gives
	 * 4294967295.
	 */
	public static long readScalar4(final InputStream is) throws IOException {
		byte[] buf = is.readNBytes(4);
		if (buf == null || buf.length < 4) {
			throw new EOFException("EOF reading 4-octet scalar.");
		} else {
			return ( ((long)buf[0]) & 0xFF ) << 24 | ( ((long)buf[1]) & 0xFF ) << 16
							| ( ((long)buf[2]) & 0xFF ) << 8 | ( ((long)buf[3]) & 0xFF );
		}
	}

	public static int readScalar2(final InputStream is) throws IOException {
		byte[] buf = is.readNBytes(2);
		if (buf == null || buf.length < 2) {
			throw new EOFException("EOF reading 2-octet scalar.");
		} else {
			return ( ((int)buf[0]) & 0xFF ) << 8 | ( ((int)buf[1]) & 0xFF );
		}
	}

	public static int readScalar1(final InputStream is) throws IOException {
		int ret = is.read();
		if (ret < 0) {
			throw new EOFException("EOF reading 1-octet scalar.");
		} else {
			return ret;
		}
	}
	
	/**
	 * Throws instead of returning a short array when the stream ends early.
	 */
	public static byte[] readBytes(final InputStream is, final int len) throws IOException {
		byte[] ret = is.readNBytes(len);
		if (ret.length != len) {
			throw new EOFException("EOF after reading [" + ret.length + "] of [" + len + "] bytes.");
		}
		return ret;
	}
	
	/**
	 * Reads a 2-octet bit count, then (bitlen+7)/8 octets, and requires the count to be exact: no
	 * bits set above the top one, and the top bit itself set. For bitlen 9 the mask is 0x1FE and
	 * hi is 0x01, so the first octet must be exactly 0x01. A count of 0 returns an empty array
	 * without reading further.
	 */
	public static byte[] readMPINative(final InputStream is) throws IOException {
		final int bitlen = readScalar2(is);
		if (bitlen == 0) {
			return new byte[0];
		} else {
			final int nbytes = (bitlen + 7) / 8;
			byte[] bytes = readBytes(is, nbytes);
			int rem = bitlen % 8;
			if (rem > 0) {
				int mask = 0xFF << rem;
				if ( (bytes[0] & mask) != 0) {
					throw new IllegalArgumentException("Invlalid high byte in MPI with bit length [" + bitlen + "], additional bits in high byte.");
				}
			}
			int hi = 1 << ( (bitlen + 7) % 8 ); 
			if ( (bytes[0] & hi) != hi) {
				throw new IllegalArgumentException("Invalid high byte in MPI with bit length [" + bitlen + "], high bit not set.");
			}
			return bytes;
		}		
	}

	/**
	 * Signum 1 keeps the value non-negative even when the first octet's top bit is set.
	 */
	public static BigInteger readMPI(final InputStream is) throws IOException {
		byte[] bytes = readMPINative(is);		
		return new BigInteger(1, bytes);
	}
	
	/**
	 * Expects 0x04 followed by x and y of n octets each, with n checked against the curve's prime
	 * size unless curve is null. A 65-octet MPI gives n = 32, x from octets 1..32 and y from
	 * octets 33..64.
	 */
	public static ECPoint readECPoint(final InputStream is, final ECCurveType curve) throws IOException {
		byte[] bytes = readMPINative(is);
		if ( (bytes.length & 1) != 1 ) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EC Point MPI, must be 2*n+1.");
		}
		if (bytes[0] != 0x04) {
			throw new IllegalArgumentException("Invalid high byte [" + (bytes[0] & 0xff) + "] in EC Point MPI, must be 4.");
		}
		int n = bytes.length / 2;
		if (curve != null && n != curve.getPrimeBytes()) {
			throw new IllegalArgumentException("Invalid component length [" + n + "] of EC Point MPI, must be " + curve.getPrimeBytes() + ".");
		}
		BigInteger x = new BigInteger(1, bytes, 1, n);
		BigInteger y = new BigInteger(1, bytes, n+1, n);
		
		return new ECPoint(x, y);
	}
	
	/**
	 * Expects a 0x40 octet, then n little-endian octets of y whose last octet carries the x-parity
	 * flag in its top bit. The flag is masked off and the octets are reversed into big-endian
	 * order.
	 */
	public static EdECPoint parseEdECPoint(byte[] bytes, final ECCurveType curve) {
		int n = curve.getPrimeBytes();
		if (bytes.length != n+1) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EdEC Point MPI, must be " + (n+1) + ".");
		}
		if (bytes[0] != 0x40) {
			throw new IllegalArgumentException("Invalid high byte [" + (bytes[0] & 0xff) + "] in EdEC Point MPI, must be 0x40.");
		}
		boolean xOdd = (0x80 & bytes[n]) != 0;
		byte[] ybytes = new byte[n];
		ybytes[0] = (byte) (0x7F & bytes[n]);
		for (int i = 1; i < n; ++i) {
			ybytes[i] = bytes[n-i];
		}
		BigInteger y = new BigInteger(1, ybytes);
		return new EdECPoint(xOdd, y);
	}
	
	public static EdECPoint readEdECPoint(final InputStream is, final ECCurveType curve) throws IOException {
		byte[] bytes = readMPINative(is);
		return parseEdECPoint(bytes, curve);
	}
	
	/**
	 * Variant without the 0x40 prefix: the size is 32 for inputs of up to 32 octets and 57 above
	 * that, reported back through primeBytes. Inputs longer than 57 octets are rejected.
	 */
	public static EdECPoint parseEdECPointNoPfx(byte[] bytes, AtomicInteger primeBytes) {
		int n = bytes.length > 32 ? 57 : 32;
		if (bytes.length > n) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EdEC Point MPI, must be no longer than " + n + ".");
		}
		boolean xOdd = (0x80 & bytes[bytes.length-1]) != 0;
		byte[] ybytes = new byte[n];
		ybytes[0] = (byte) (0x7F & bytes[bytes.length-1]);
		for (int i = 1; i < bytes.length; ++i) {
			ybytes[i] = bytes[bytes.length-1-i];
		}
		BigInteger y = new BigInteger(1, ybytes);
		primeBytes.set(n);
		return new EdECPoint(xOdd, y);
	}
	
	public static EdECPoint readEdECPointNoPfx(final InputStream is, final AtomicInteger primeBytes) throws IOException {
		byte[] bytes = readMPINative(is);
		return parseEdECPointNoPfx(bytes, primeBytes);
	}
	
	/**
	 * Decodes a little-endian scalar of at most primeBytes octets whose most significant (last)
	 * octet must have its top bit clear, reversing it into big-endian order.
	 */
	public static BigInteger parseEdECScalar(final byte[] bytes, final int primeBytes) {
		if (bytes.length > primeBytes) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of EdEC scalar, must be no longer than " + primeBytes + ".");
		}
		if ( (0x80 & bytes[bytes.length-1]) != 0) {
			throw new IllegalArgumentException("Invalid most significant byte [" + bytes[bytes.length-1] + "] of EdEC scalar, high bit must be zero.");			
		}
		byte[] ybytes = new byte[primeBytes];
		ybytes[0] = (byte) (0x7F & bytes[bytes.length-1]);
		for (int i = 1; i < bytes.length; ++i) {
			ybytes[i] = bytes[bytes.length-1-i];
		}
		return new BigInteger(1, ybytes);
	}
	
	public static BigInteger readEdECScalar(final InputStream is, final int primeBytes) throws IOException {
		byte[] bytes = readMPINative(is);
		return parseEdECScalar(bytes, primeBytes);
	}

	/**
	 * Reads a 0x40-prefixed little-endian u-coordinate of n octets. Unlike an EdEC point, the top
	 * bit of the last octet carries no flag and must be zero.
	 */
	public static BigInteger readXECPoint(final InputStream is, final ECCurveType curve) throws IOException {
		int n = curve.getPrimeBytes();
		byte[] bytes = readMPINative(is);
		if (bytes.length != n+1) {
			throw new IllegalArgumentException("Invalid length [" + bytes.length + "] of XEC Point MPI, must be " + (n+1) + ".");
		}
		if (bytes[0] != 0x40) {
			throw new IllegalArgumentException("Invalid high byte [" + (bytes[0] & 0xff) + "] in XEC Point MPI, must be 0x40.");
		}
		byte[] ybytes = new byte[n];
		if ( (0x80 & bytes[n]) != 0) {
			throw new IllegalArgumentException("Invalid most significat byte [" + bytes[n] + "] of XEC point MPI, high bit must be zero.");
		}
		for (int i = 0; i < n; ++i) {
			ybytes[i] = bytes[n-i];
		}
		return new BigInteger(1, ybytes);
	}
	
	public static void writeScalar1(final OutputStream os, final int scalar) throws IOException {
		os.write(scalar);
	}
	
	/**
	 * Writes the low 16 bits big-endian, because OutputStream.write keeps only the low 8 bits of
	 * each argument.
	 */
	public static void writeScalar2(final OutputStream os, final int scalar) throws IOException {
		os.write( scalar >>> 8 );
		os.write( scalar & 0xFF );
	}

	/**
	 * Each byte cast keeps the low 8 bits of its shift, so the result is the low 32 bits
	 * big-endian.
	 */
	public static byte[] formatScalar4(final long scalar) {
		return new byte[] {  (byte) (scalar >>> 24), (byte) (scalar >>> 16),
				(byte) (scalar >>> 8), (byte) (scalar) };
	}
	
	public static void writeScalar4(final OutputStream os, final long scalar) throws IOException {
		byte[] bytes = new byte[] {  (byte) (scalar >>> 24), (byte) (scalar >>> 16), 
				(byte) (scalar >>> 8), (byte) (scalar) };
		os.write(bytes);
	}

	/**
	 * Big-endian 8-octet form, used for AEAD chunk indexes and byte totals; 2 gives seven zero
	 * octets, then 0x02.
	 */
	public static byte[] formatScalar8(final long scalar) {
		return new byte[] {  (byte) (scalar >>> 56), (byte) (scalar >>> 48),
				(byte) (scalar >>> 40), (byte) (scalar >>> 32),
				(byte) (scalar >>> 24), (byte) (scalar >>> 16),
				(byte) (scalar >>> 8), (byte) (scalar) };
	}
	
	/**
	 * Sub-second precision is truncated to match the whole seconds readInstant expects.
	 */
	public static void writeInstant(final OutputStream os, final Instant timestamp) throws IOException {
		writeScalar4(os, timestamp.toEpochMilli() / 1000L);
	}

	public static void writeDuration(final OutputStream os, final Duration duration) throws IOException {
		writeScalar4(os, duration.toMillis() / 1000L);
	}
	
	/**
	 * Skips leading zero octets, then derives the bit count from the remaining length and the
	 * first octet's leading zeros (an int has 24 extra). For {0x00, 0x01, 0xFF}: i = 1, nbytes =
	 * 2, numberOfLeadingZeros(1) = 31, so nbits = 16 - 7 = 9. An empty or all-zero array writes a
	 * count of 0 and no octets.
	 */
	public static void writeMPINative(final OutputStream os, byte[] mpi) throws IOException {
		int i = 0;
		while (i < mpi.length && mpi[i] == 0) {
			++i;
		}
		int nbytes = mpi.length - i;
		final int nbits;
		if (nbytes == 0) {
			nbits = 0;
		} else {
			nbits = nbytes * 8 - (Integer.numberOfLeadingZeros(((int)mpi[i]) & 0x00FF) - 24);
		}
		if (nbits > 32767) {
			throw new IllegalArgumentException("MPI with bit length [" + nbits + "] greater than 65537 given.");
		}
		writeScalar2(os, nbits);
		os.write(mpi, i, nbytes);
	}
	
	/**
	 * toByteArray may prepend a 0x00 sign octet, which writeMPINative strips, so 255 is written as
	 * 00 08 FF.
	 */
	public static void writeMPI(final OutputStream os, final BigInteger mpi) throws IOException {
		if (mpi.signum() < 0) {
			throw new IllegalArgumentException("Negative MPI [" + mpi + "] given for writing.");
		}
		byte[] bytes = mpi.toByteArray();
		writeMPINative(os, bytes);
	}
	
	/**
	 * Fixed-width big-endian encoding: the magnitude is right-aligned in a fresh zero-filled
	 * array.
	 */
	public static byte[] padBigInteger(BigInteger mpi, int nbytes) {
		byte[] ret = new byte[nbytes];
		putBigInteger(mpi, ret);
		return ret;
	}
	
	public static void putBigInteger(final BigInteger mpi, byte[] bytes) {
		putBigInteger(mpi, bytes, 0, bytes.length);
	}
	
	/**
	 * Copies the magnitude, without leading zero octets, into the last n of the nbytes slots
	 * starting at off. The earlier slots are not written, so they must already hold zeros. It
	 * throws when more than nbytes octets are needed.
	 */
	public static void putBigInteger(final BigInteger mpi, final byte[] bytes, final int off, final int nbytes) {
		if (mpi.signum() < 0) {
			throw new IllegalArgumentException("Negative MPI [" + mpi + "] given.");
		}
		byte[] b = mpi.toByteArray();
		int i = 0;
		while (i < b.length && b[i] == 0) {
			++i;
		}
		int n = b.length - i;
		if (n > nbytes) {
			throw new IllegalArgumentException("Magnitude of MPI [" + mpi + "] exceeds max length of [" + nbytes + "] bytes.");
		}
		System.arraycopy(b, i, bytes, off + nbytes - n, n);		
	}
	
	/**
	 * Fills 2n+1 octets: the 0x04 prefix, then x and y each right-aligned in n octets.
	 */
	public static void putECPoint(final ECPoint p, final byte[] bytes, final int off, final int n) {
		bytes[off] = 0x04;
		putBigInteger(p.getAffineX(), bytes, off+1, n);
		putBigInteger(p.getAffineY(), bytes, off+n+1, n);
	}
	
	public static void writeECPoint(final OutputStream os, final ECPoint p, final ECCurveType curve) throws IOException {
		final int n = curve.getPrimeBytes();
		byte[] bytes = new byte[2*n+1];
		putECPoint(p, bytes, 0, n);
		writeMPINative(os, bytes);
	}
	
	/**
	 * Writes the value little-endian by reversing toByteArray into bytes from off; slots past that
	 * length stay untouched. The length check counts any 0x00 sign octet, which lands as a zero at
	 * the high end, so 0x80 becomes 80 00.
	 */
	public static void putBigIntegerLE(final BigInteger mpi, final byte[] bytes, final int off, final int nbytes) {
		if (mpi.signum() < 0) {
			throw new IllegalArgumentException("Negative MPI [" + mpi + "] given.");
		}
		byte[] be = mpi.toByteArray();		
		if (be.length > nbytes) {
			throw new IllegalArgumentException("Magnitude of MPI [" + mpi + "] exceeds max length of [" + nbytes + "] bytes.");
		}
		for (int i = 0; i < be.length; ++i) {
			bytes[off + be.length-1-i] = be[i];
		}
	}
	
	/**
	 * y is written first, then the x-parity flag goes into the top bit of the last, most
	 * significant octet.
	 */
	public static void putEdECPoint(final EdECPoint p, final byte[] bytes, final int off, final int nbytes) {
		putBigIntegerLE(p.getY(), bytes, off, nbytes);		
		if (p.isXOdd()) {
			bytes[off+nbytes-1] |= 0x80;	
		}
	}
	
	/**
	 * The 0x40 prefix is nonzero, so writeMPINative strips nothing and the bit count is (n+1)*8 -
	 * 1, which is 263 for n = 32.
	 */
	public static void writeEdECPoint(final OutputStream os, final EdECPoint p, final ECCurveType curve) throws IOException {
		final int n = curve.getPrimeBytes();
		byte[] bytes = new byte[n+1];
		bytes[0] = 0x40;
		putEdECPoint(p, bytes, 1, n);
		writeMPINative(os, bytes);
	}

	/* Writes an EdEC point without the 0x40 prefix octet. */
	public static void writeEdECPointNoPfx(final OutputStream os, final EdECPoint p, final int primeBytes) throws IOException {
		byte[] bytes = new byte[primeBytes];
		putEdECPoint(p, bytes, 0, primeBytes);
		writeMPINative(os, bytes);
	}
	
	/**
	 * Same 0x40-prefixed layout as writeEdECPoint, but with no parity flag.
	 */
	public static void writeXECPoint(final OutputStream os, final BigInteger u, final ECCurveType curve) throws IOException {
		final int n = curve.getPrimeBytes();
		byte[] bytes = new byte[n+1];
		bytes[0] = 0x40;
		putBigIntegerLE(u, bytes, 1, n);	
		writeMPINative(os, bytes);
	}
	
	/**
	 * Encodes bi little-endian in primeBytes octets and writes them as an MPI.
	 */
	public static void writeEdECScalar(final OutputStream os, final BigInteger bi, final int primeBytes) throws IOException {
		byte[] bytes = new byte[primeBytes];
		putBigIntegerLE(bi, bytes, 0, primeBytes);
		writeMPINative(os, bytes);
	}
}
