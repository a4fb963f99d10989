/*
 * Bridges Java certificate and EC point types with Bouncy Castle's ASN.1 and curve classes. The
 * point helpers convert between java.security.spec.ECPoint and the SEC 1 compressed and
 * uncompressed encodings for curves that have an OID in CurveType. getPubKeyInfo re-parses a
 * certificate with Bouncy Castle and derives the key type, the curve, a checked or defaulted
 * Algorithm and the permitted key operations. It can also feed selected extensions to an
 * IExtensionConsumer, then packs everything with the JCA public key into a PubKeyInfo. All methods
 * are static and keep no state beyond constant OIDs and the default operations array.
 */
package org.evdevia.login.jbo.bc;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.BigIntegers;
import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.CurveType;
import org.evdevia.login.jbo.common.IExtensionConsumer;
import org.evdevia.login.jbo.common.KeyOperation;
import org.evdevia.login.jbo.common.KeyType;
import org.evdevia.login.jbo.common.PubKeyInfo;

public abstract class BCTools {
	/**
	 * Used when a certificate has no KeyUsage extension; this one array instance is passed to
	 * every such PubKeyInfo.
	 */
	private final static KeyOperation[] defaultKeyOperations = new KeyOperation[] { KeyOperation.verify };

	// Edwards curve algorithm arc 1.3.101
	private static final ASN1ObjectIdentifier id_edwards_curve_algs = new ASN1ObjectIdentifier("1.3.101");
	private static final ASN1ObjectIdentifier id_Ed25519 = id_edwards_curve_algs.branch("112").intern();
	private static final ASN1ObjectIdentifier id_Ed448 = id_edwards_curve_algs.branch("113").intern();

	/**
	 * Rebuilds a full point from its x coordinate and the parity of y: x is written as a
	 * fixed-length compressed encoding, and Bouncy Castle solves the curve equation for y. A null
	 * x yields the point at infinity.
	 */
	public static final ECPoint decompressPoint(final CurveType ct, final BigInteger x, final boolean ytilde) {
		if (x == null) {
			return ECPoint.POINT_INFINITY;
		}
		final X9ECParameters p = NISTNamedCurves.getByOID(new ASN1ObjectIdentifier(ct.getOid()));
		final ECCurve curve = p.getCurve();
		// Field length in bytes, rounded up: 256 bits gives 32 and 521 bits gives 66, so a
		// compressed P-521 point is 67 bytes.
		final int expectedLength = (curve.getFieldSize() + 7) / 8;
		// compressed point encoding: 0x02/0x03 prefix followed by the x coordinate
		final byte[] encoded = new byte[expectedLength + 1];
		encoded[0] = (byte) (ytilde ? 0x03 : 0x02);
		System.arraycopy(BigIntegers.asUnsignedByteArray(expectedLength, x), 0, encoded, 1, expectedLength);
		org.bouncycastle.math.ec.ECPoint bcPoint = p.getCurve().decodePoint(encoded);
		return new ECPoint(bcPoint.getAffineXCoord().toBigInteger(), bcPoint.getAffineYCoord().toBigInteger());
	}

	/**
	 * Produces the SEC 1 uncompressed form, and null or the point at infinity becomes the single
	 * byte 0x00.
	 */
	public static final byte[] encodePoint(final CurveType ct, final ECPoint point) {
		if (point == null || point.equals(ECPoint.POINT_INFINITY)) {
			return new byte[1];
		} else {
			final X9ECParameters p = NISTNamedCurves.getByOID(new ASN1ObjectIdentifier(ct.getOid()));
			final ECCurve curve = p.getCurve();
			final int expectedLength = (curve.getFieldSize() + 7) / 8;
			// uncompressed point encoding: 0x04 prefix followed by x and y coordinates
			final byte[] encoded = new byte[2 * expectedLength + 1];
			encoded[0] = 0x04;
			System.arraycopy(BigIntegers.asUnsignedByteArray(expectedLength, point.getAffineX()), 0, encoded, 1,
					expectedLength);
			System.arraycopy(BigIntegers.asUnsignedByteArray(expectedLength, point.getAffineY()), 0, encoded,
					expectedLength + 1, expectedLength);
			return encoded;
		}
	}

	/**
	 * Same as the four-argument form with no extension consumer, so no extensions are inspected.
	 */
	public static PubKeyInfo getPubKeyInfo(Algorithm algorithm, String keyId, X509Certificate certificate)
			throws CertificateEncodingException {
		return getPubKeyInfo(algorithm, keyId, certificate, null);
	}

	/**
	 * Throws IllegalArgumentException when the key algorithm is not EC, RSA, Ed25519 or Ed448, or
	 * when a given algorithm does not fit the key; a null algorithm is replaced by the key's
	 * default.
	 */
	public static PubKeyInfo getPubKeyInfo(Algorithm algorithm, String keyId, X509Certificate certificate,
			IExtensionConsumer extensionConsumer) throws CertificateEncodingException {
		// Re-encoding to DER and parsing with Bouncy Castle gives access to the TBS structure and
		// the raw extension values.
		final Certificate cert = Certificate.getInstance(certificate.getEncoded());
		final TBSCertificate tbs = cert.getTBSCertificate();
		final KeyUsage ku = KeyUsage.fromExtensions(tbs.getExtensions());
		final SubjectPublicKeyInfo spki = tbs.getSubjectPublicKeyInfo();
		final ASN1ObjectIdentifier algorithmId = spki.getAlgorithm().getAlgorithm();
		final KeyType keyType;
		final CurveType curveType;

		if (X9ObjectIdentifiers.id_ecPublicKey.equals(algorithmId)) {
			final ASN1Encodable params = spki.getAlgorithm().getParameters();
			// Only named curves are accepted, so explicit curve parameters are rejected, and a
			// curve OID unknown to CurveType makes getByOid throw.
			if (!(params instanceof ASN1ObjectIdentifier)) {
				throw new IllegalArgumentException("EC public key without a curve parameter sepcified.");
			}
			keyType = KeyType.EC2;
			curveType = CurveType.getByOid(params.toString());
			if (algorithm == null) {
				algorithm = curveType.getAlgorithm();
			} else if (algorithm != curveType.getAlgorithm()) {
				throw new IllegalArgumentException(
						"Algorithm [" + algorithm + "] is not compatible with EC curve [" + curveType + "].");
			}
		} else if (PKCSObjectIdentifiers.rsaEncryption.equals(algorithmId)) {
			keyType = KeyType.RSA;
			curveType = null;
			if (algorithm == null) {
				algorithm = Algorithm.RS256;
			} else if (algorithm.getKeyType() != KeyType.RSA) {
				throw new IllegalArgumentException(
						"Algorithm [" + algorithm + "] is not compatible with RSA public key.");
			}
		} else if (id_Ed25519.equals(algorithmId)) {
			keyType = KeyType.OKP;
			curveType = CurveType.Ed25519;
			if (algorithm == null) {
				algorithm = Algorithm.EdDSA;
			} else if (algorithm != Algorithm.EdDSA) {
				throw new IllegalArgumentException(
						"Algorithm [" + algorithm + "] is not compatible with EdDSA curve [" + curveType + "].");
			}
		} else if (id_Ed448.equals(algorithmId)) {
			keyType = KeyType.OKP;
			curveType = CurveType.Ed448;
			if (algorithm == null) {
				algorithm = Algorithm.EdDSA;
			} else if (algorithm != Algorithm.EdDSA) {
				throw new IllegalArgumentException(
						"Algorithm [" + algorithm + "] is not compatible with EdDSA curve [" + curveType + "].");
			}
		} else {
			throw new IllegalArgumentException("Unknown certificate public key algorithm [" + algorithmId + "].");
		}
		final KeyOperation[] keyOperations;
		// Maps X.509 key usage bits to operations in a fixed order: digitalSignature plus
		// keyEncipherment yields [verify, wrapKey], while keyCertSign alone yields an empty array.
		if (ku == null) {
			keyOperations = defaultKeyOperations;
		} else {
			final List<KeyOperation> usages = new ArrayList<>();
			if (ku.hasUsages(KeyUsage.digitalSignature) || ku.hasUsages(KeyUsage.nonRepudiation)) {
				usages.add(KeyOperation.verify);
			}
			if (ku.hasUsages(KeyUsage.dataEncipherment)) {
				usages.add(KeyOperation.encrypt);
			}
			if (ku.hasUsages(KeyUsage.keyEncipherment)) {
				usages.add(KeyOperation.wrapKey);
			}
			keyOperations = usages.toArray(new KeyOperation[usages.size()]);
		}
		if (extensionConsumer != null) {
			// Only OIDs the consumer names are looked up, and those absent from the certificate
			// are skipped.
			for (Iterator<String> it = extensionConsumer.getSupportedOids(); it.hasNext();) {
				final String oid = it.next();
				final Extension ext = tbs.getExtensions().getExtension(new ASN1ObjectIdentifier(oid));
				if (ext == null) {
					continue;
				}

				switch (extensionConsumer.getExtensionFormat(oid)) {
				// BIT_STRING and OCTET_STRING parse the extension value as that ASN.1 type and
				// pass its contents, while RAW_DATA passes the extension's DER bytes unparsed.
				case BIT_STRING: {
					final ASN1BitString bs = (ASN1BitString) ext.getParsedValue();
					extensionConsumer.consumeBitString(oid, bs.getBytes(), bs.getPadBits());
					break;
				}
				case OCTET_STRING: {
					final ASN1OctetString os = (ASN1OctetString) ext.getParsedValue();
					extensionConsumer.consumeOctetString(oid, os.getOctets());
					break;
				}
				case RAW_DATA: {
					extensionConsumer.consumeOctetString(oid, ext.getExtnValue().getOctets());
					break;
				}
				}
			}
		}

		return new PubKeyInfo(keyId, keyType, curveType, algorithm, keyOperations, certificate.getPublicKey());
	}
}
