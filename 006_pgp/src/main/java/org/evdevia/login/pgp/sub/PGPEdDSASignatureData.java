/*
 * Holds an EdDSA signature as the point r, the prime byte length it was read with, and the scalar
 * s. It converts between the OpenPGP packet form and the flat byte array a JCE verifier takes.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.spec.EdECPoint;
import java.util.concurrent.atomic.AtomicInteger;

import org.evdevia.login.pgp.ECCurveType;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPEdDSASignatureData extends PGPSignatureData {
    final private EdECPoint r;
    final private int       primeBytes;
    final private BigInteger s;

    public PGPEdDSASignatureData(EdECPoint r, int primeBytes, BigInteger s) {
        this.r = r;
        this.primeBytes = primeBytes;
        this.s = s;
    }

    @Override
    public PGPPublicKeyType getFormat() {
        return PGPPublicKeyType.EdDSA;
    }

    @Override
    public byte[] getJceSignature(PGPPublicKey key) {
        final ECCurveType curve = key.getCurve();
        // The length comes from the key's curve, not from the stored primeBytes; n = 32 gives 64
        // bytes, with r in the first half and s little-endian in the second.
        final int n = curve.getPrimeBytes();
        byte [] ret = new byte[2 * n];
        PGPFileHelper.putEdECPoint(r, ret, 0, n);
        PGPFileHelper.putBigIntegerLE(s, ret, n, n);
        return ret;
    }

    public static PGPEdDSASignatureData read(InputStream is) throws IOException {
        // This serves as an out parameter: reading r records the curve's prime byte length, which
        // then sizes the scalar read.
        AtomicInteger primeBytes = new AtomicInteger();
        EdECPoint r = PGPFileHelper.readEdECPointNoPfx(is, primeBytes);
        BigInteger s = PGPFileHelper.readEdECScalar(is, primeBytes.get());
        return new PGPEdDSASignatureData(r, primeBytes.get(), s);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        // r goes first and s second, in the same order that read expects.
        PGPFileHelper.writeEdECPointNoPfx(os, r, primeBytes);
        PGPFileHelper.writeEdECScalar(os, s, primeBytes);
    }

    @Override
    public String toString() {
        return "PGPEdDSASignatureData [r=" + r.getY() + "/" + r.isXOdd() + ", s=" + s + "]";
    }
}
