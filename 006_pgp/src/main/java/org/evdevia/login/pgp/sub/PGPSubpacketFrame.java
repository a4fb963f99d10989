/*
 * Reads and writes a signature's hashed or unhashed subpacket area, which is a two-byte length
 * followed by subpackets. A frame is made by reading that length, and readSubpackets must then be
 * called on the same stream to parse the body. write works the other way: it works out the total
 * length first, then emits the length, each header and each body.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.login.pgp.DataFrame;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketInputStream;

public class PGPSubpacketFrame implements DataFrame {
    final private int    size;
    final private String label;

    private PGPSubpacketFrame(int size, String label) {
        this.size = size;
        this.label = label;
    }

    public static PGPSubpacketFrame readUnhashed(InputStream is) throws IOException {
        final int size = PGPFileHelper.readScalar2(is);
        return new PGPSubpacketFrame(size, "unhashed");
    }

    public static PGPSubpacketFrame readHashed(InputStream is) throws IOException {
        final int size = PGPFileHelper.readScalar2(is);
        return new PGPSubpacketFrame(size, "hashed");
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getDescription() {
        return this.label + " Subpackets";
    }

    public List<PGPSubpacket> readSubpackets(InputStream is) throws IOException {
        final List<PGPSubpacket> ret = new ArrayList<>();
        // The stream is scoped by this frame's getSize, so header reads end at the area's end;
        // subpackets come back in stream order with duplicates kept.
        try (final PGPPacketInputStream pis = new PGPPacketInputStream(is, this)) {
            for (;;) {
                PGPSubpacketHeader hdr = PGPSubpacketHeader.read(pis);
                if (hdr == null)
                    break;
                final PGPSubpacket sub;
                switch (hdr.getType()) {
                case keyFlags:
                    sub = new PGPKeyFlagsSubpacket();
                    break;
                case issuer:
                    sub = new PGPIssuerSubpacket();
                    break;
                case issuerFingerprint:
                    sub = new PGPIssuerFingerprintSubpacket();
                    break;
                case signatureCreationTime:
                    sub = new PGPSignatureCreationSubpacket();
                    break;
                case signatureExpirationTime:
                    sub = new PGPSignatureExpirationSubpacket();
                    break;
                case signerUserID:
                    sub = new PGPSignerUserIDSubpacket();
                    break;
                case keyExpirationTime:
                    sub = new PGPKeyExpirationSubpacket();
                    break;
                case preferredSymmetricAlgorithms:
                    sub = new PGPPreferredSymmetricAlgorithmsSubpacket();
                    break;
                case preferredCompressionAlgorithms:
                    sub = new PGPPreferredCompressionAlgorithmsSubpacket();
                    break;
                case preferredHashAlgorithms:
                    sub = new PGPPreferredHashAlgorithmsSubpacket();
                    break;
                case preferredAEADAlgorithms :
                    sub = new PGPPreferredAEADAlgorithmsSubpacket();
                    break;
                // Unknown types become a PGPCommonSubpacket that keeps the type, so they are still
                // read rather than skipped.
                default:
                    sub = new PGPCommonSubpacket(hdr.getType());
                }
                // Each body is read through its own stream over its header, and that stream is
                // closed before the next header is read.
                try (final PGPPacketInputStream sis = new PGPPacketInputStream(pis, hdr)) {
                    sub.read(sis);
                }
                ret.add(sub);
            }
        }
        return ret;
    }

    /**
     * The first pass sums header and body sizes, and the second pass writes, so getBodySize must
     * return the same value both times.
     */
    public static long write(OutputStream os, List<PGPSubpacket> subs) throws IOException {
        long size = 0;
        for (PGPSubpacket sub : subs) {
            final long bodySize = sub.getBodySize();
            size += PGPSubpacketHeader.getHeaderSize(bodySize);
            size += bodySize;
        }
        // The total must fit in two length bytes, so 65535 is the largest allowed.
        if (size >= 0x10000)
            throw new IllegalArgumentException("Cannot write subpackets with an overall length of more then 65535 bytes.");
        PGPFileHelper.writeScalar2(os, (int) size);
        for (PGPSubpacket sub : subs) {
            PGPSubpacketHeader.writeHeader(os, sub.getType(), sub.getBodySize());
            sub.write(os);
        }
        // Adds the two length bytes: subpackets totalling 28 bytes return 30, and an empty list
        // writes a zero length and returns 2.
        return size + 2;
    }
}
