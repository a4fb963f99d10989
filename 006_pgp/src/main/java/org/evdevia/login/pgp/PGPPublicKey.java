/*
 * Parses and serializes the body of a version-4 public-key packet, converting the
 * algorithm-specific key material to a JCE PublicKey and back. read checks the version and reads
 * the creation time and algorithm tag. It then builds the key from RSA MPIs, a Weierstrass EC
 * point, an Edwards point or an X25519 u-coordinate; ECDH keys also carry KDF parameters. At the
 * end, read calls writeHash, which serializes again through write, so the SHA-1 key hash is taken
 * over the re-encoded fields, not the raw input bytes. write expects keyType, curve, jcePublicKey
 * and kdfParams to match one another, as read leaves them.
 */
package org.evdevia.login.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.time.Instant;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

/**
 * Public-Key Packet version 4, tag 6
 * 
 *
 */
public class PGPPublicKey extends PGPPacket {

    private static final long serialVersionUID = -6844262081152505688L;

    /**
     * Only 4 is accepted by read; write emits whatever value is stored.
     */
    private int version;

    private Instant created;

    private PGPPublicKeyType keyType;

    /**
     * Set only for the EC-based types (ECDSA, EdDSA, ECDH); it stays null for RSA keys.
     */
    private ECCurveType curve;

    /**
     * Filled only for ECDH keys, and write needs it non-null in that case.
     */
    private KDFParameters kdfParams;

    /**
     * write casts this to RSAPublicKey, ECPublicKey, EdECPublicKey or XECPublicKey according to
     * keyType and curve, so a key set through the setter must have the matching JCE subtype.
     */
    private PublicKey jcePublicKey;

    /**
     * Computed once at the end of read; the setters never recompute it, so changing fields
     * afterwards leaves it stale.
     */
    private PGPKeyHash keyHash;

    public PGPPublicKey() {
        super();
    }

    @Override
    public PGPPacketType getType() {
        return PGPPacketType.publicKey;
    }

    @Override
    public void read(InputStream is, PGPKeyRegistry registry) throws IOException {
        // The first body byte is the packet version; any value other than 4 stops parsing before
        // any key material is read.
        int v = PGPFileHelper.readScalar1(is);
        if (v != 4)
            throw new PGPPacketException("Unsupported public key version [" + v + "] (only 4 supported).");
        version = v;
        created = PGPFileHelper.readInstant(is);
        PGPPublicKeyType kt = PGPPublicKeyType.getByTag(PGPFileHelper.readScalar1(is));
        // JCE failures (unknown algorithm or curve name, malformed key spec) are wrapped into a
        // PGPPacketException in the catch below, tagged with the algorithm that was being read.
        try {
            // All three RSA tags share the same layout: the modulus followed by the public
            // exponent, each as an MPI.
            if (kt == PGPPublicKeyType.RSA || kt == PGPPublicKeyType.RSAencrypt || kt == PGPPublicKeyType.RSAsign) {
                final BigInteger modulus = PGPFileHelper.readMPI(is);
                final BigInteger exponent = PGPFileHelper.readMPI(is);
                RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                jcePublicKey = kf.generatePublic(spec);
            } else if (kt == PGPPublicKeyType.ECDSA) {
                curve = ECCurveType.read(is);
                ECPoint point = PGPFileHelper.readECPoint(is, curve);
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                // The curve's toString value is passed as the standard curve name; a name the JCE
                // provider does not know raises InvalidParameterSpecException, which is wrapped
                // below.
                parameters.init(new ECGenParameterSpec(curve.toString()));
                final ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);
                ECPublicKeySpec spec = new ECPublicKeySpec(point, ecParameters);
                KeyFactory kf = KeyFactory.getInstance("EC");
                jcePublicKey = kf.generatePublic(spec);
            } else if (kt == PGPPublicKeyType.EdDSA) {
                curve = ECCurveType.read(is);
                // EdDSA keys are accepted only on curves of the EdwardsSign flavor; any other
                // curve fails here before the point is read.
                if (curve.getFlavor() != ECCurveFlavor.EdwardsSign)
                    throw new PGPPacketException("Unsupported EdEC curve type [" + curve + "].");
                String xalgo = curve.getJceName();
                EdECPoint point = PGPFileHelper.readEdECPoint(is, curve);
                // The curve's JCE name serves both as the named parameter set and as the
                // KeyFactory algorithm.
                EdECPublicKeySpec spec = new EdECPublicKeySpec(new NamedParameterSpec(xalgo), point);
                KeyFactory kf = KeyFactory.getInstance(xalgo);
                jcePublicKey = kf.generatePublic(spec);
            } else if (kt == PGPPublicKeyType.ECDH) {
                curve = ECCurveType.read(is);
                // Signing-only Edwards curves are rejected for ECDH. Key-agreement Edwards curves
                // take the XEC branch, and every other curve takes the Weierstrass EC branch.
                if (curve.getFlavor() == ECCurveFlavor.EdwardsSign)
                    throw new PGPPacketException("Unsupported ECDH curve type [" + curve + "] (signature only).");
                if (curve.getFlavor() == ECCurveFlavor.EdwardsKeyAgreement) {
                    BigInteger u = PGPFileHelper.readXECPoint(is, curve);
                    // The u-coordinate is wrapped as an X25519 key; the named parameters are fixed
                    // rather than taken from the curve.
                    XECPublicKeySpec spec = new XECPublicKeySpec(NamedParameterSpec.X25519, u);
                    KeyFactory kf = KeyFactory.getInstance("X25519");
                    jcePublicKey = kf.generatePublic(spec);
                } else {
                    ECPoint point = PGPFileHelper.readECPoint(is, curve);
                    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                    parameters.init(new ECGenParameterSpec(curve.toString()));
                    final ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);
                    ECPublicKeySpec spec = new ECPublicKeySpec(point, ecParameters);
                    KeyFactory kf = KeyFactory.getInstance("EC");
                    jcePublicKey = kf.generatePublic(spec);
                }
                // For ECDH the KDF parameters follow the public point in the stream, so they are
                // read last.
                kdfParams = KDFParameters.read(is);
            } else {
                throw new PGPPacketException("Unsupported public key type [" + kt + "].");
            }
            // keyType must be set before writeHash, because write, called from it, dispatches on
            // this field rather than on the local kt.
            keyType = kt;
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writeHash(bos);
            final byte[] body = bos.toByteArray();
            // The digest input is the 0x99 header, the two-byte body length and the re-encoded
            // body, as produced by writeHash.
            final MessageDigest dgst = MessageDigest.getInstance("SHA-1");
            dgst.update(body);
            // The hash carries the packet version alongside the 20-byte SHA-1 digest.
            keyHash = new PGPKeyHash(v, dgst.digest());
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new PGPPacketException("Error interpreting public key of [" + kt + "].", e);
        }
    }

    /**
     * Buffers the body produced by write so its length is known, then writes 0x99, the length as
     * two big-endian bytes, and the body. For example, a 269-byte body gives the header 0x99 0x01
     * 0x0D.
     */
    public void writeHash(OutputStream os) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(bos);
        final byte[] body = bos.toByteArray();
        final byte[] header = { (byte) 0x99, (byte) (body.length >>> 8), (byte) body.length };
        os.write(header);
        os.write(body);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        PGPFileHelper.writeScalar1(os, version);
        PGPFileHelper.writeInstant(os, created);
        keyType.write(os);
        if (keyType == PGPPublicKeyType.RSA || keyType == PGPPublicKeyType.RSAencrypt || keyType == PGPPublicKeyType.RSAsign) {
            RSAPublicKey pk = (RSAPublicKey) jcePublicKey;
            PGPFileHelper.writeMPI(os, pk.getModulus());
            PGPFileHelper.writeMPI(os, pk.getPublicExponent());
        } else if (keyType == PGPPublicKeyType.ECDSA) {
            curve.write(os);
            ECPublicKey pk = (ECPublicKey) jcePublicKey;
            PGPFileHelper.writeECPoint(os, pk.getW(), curve);
        } else if (keyType == PGPPublicKeyType.EdDSA) {
            curve.write(os);
            EdECPublicKey pk = (EdECPublicKey) jcePublicKey;
            PGPFileHelper.writeEdECPoint(os, pk.getPoint(), curve);
        } else if (keyType == PGPPublicKeyType.ECDH) {
            curve.write(os);
            // Only Curve25519 is written as an XEC u-coordinate; every other ECDH curve is written
            // as an EC point.
            if (curve == ECCurveType.Curve25519) {
                XECPublicKey pk = (XECPublicKey) jcePublicKey;
                PGPFileHelper.writeXECPoint(os, pk.getU(), curve);
            } else {
                ECPublicKey pk = (ECPublicKey) jcePublicKey;
                PGPFileHelper.writeECPoint(os, pk.getW(), curve);
            }
            // For ECDH the KDF parameters come after the point, matching the read order.
            kdfParams.write(os);
        } else {
            // Types that read would reject are also refused here, so nothing partial is emitted
            // beyond the fields already written.
            throw new PGPPacketException("Unsupported public key type [" + keyType + "].");
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public PGPPublicKeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(PGPPublicKeyType type) {
        this.keyType = type;
    }

    public ECCurveType getCurve() {
        return curve;
    }

    public void setCurve(ECCurveType curve) {
        this.curve = curve;
    }

    public KDFParameters getKdfParams() {
        return kdfParams;
    }

    public void setKdfParams(KDFParameters kdfParams) {
        this.kdfParams = kdfParams;
    }

    public PublicKey getJcePublicKey() {
        return jcePublicKey;
    }

    public void setJcePublicKey(PublicKey jcePublicKey) {
        this.jcePublicKey = jcePublicKey;
    }

    public PGPKeyHash getKeyHash() {
        return keyHash;
    }
    public void setKeyHash(PGPKeyHash keyHash) {
        this.keyHash = keyHash;
    }
    @Override
    public String toString() {
        return "PGPPublicKey [version=" + version + ", hash=" + keyHash + ", created=" + created + ", type=" + keyType + "]";
    }
}
