/*
 * Reads, writes and checks a signature packet of version 4 or 5. read consumes the version,
 * signature type, key algorithm and hash algorithm, then the hashed and unhashed subpacket areas,
 * the two-byte quick-check value and the algorithm-specific signature values, in that order; write
 * emits them in the same order. writeHash produces the hashed header and trailer that are fed into
 * the digest after the signed content. verifyContent lets the caller feed the content into a
 * MessageDigest, compares the first two digest bytes with the stored checksum, and only on a match
 * asks PGPSigner to verify the signature values.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.sign.PGPSigner;
import org.evdevia.login.pgp.stream.PGPPacketException;
import org.evdevia.login.pgp.sub.PGPSignatureData;
import org.evdevia.login.pgp.sub.PGPSubpacket;
import org.evdevia.login.pgp.sub.PGPSubpacketFrame;
import org.evdevia.login.pgp.sub.PGPSubpacketType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signature Packet
 * 
 *
 */
public class PGPSignature extends PGPPacket {

    private static final long serialVersionUID = 7163640174322340572L;
    private static final Logger log = LoggerFactory.getLogger(PGPSignature.class);

    private int version;

    private PGPSignatureType signatureType;

    private PGPPublicKeyType publicKeyType;

    private PGPHashAlgorithm hashAlgorithm;

    /**
     * These subpackets are covered by the signature digest through writeHash; the unhashed ones
     * are not.
     */
    private List<PGPSubpacket> hashedSubpackets;

    private List<PGPSubpacket> unhashedSubpackets;

    /**
     * Holds the left 16 bits of the expected digest, read as a two-byte scalar; verifyContent
     * compares it with calculateChecksum.
     */
    private int checksum;

    private PGPSignatureData signatureData;

    public PGPSignature() {
        super();
    }

    @Override
    public PGPPacketType getType() {
        return PGPPacketType.signature;
    }

    @Override
    public void read(InputStream is, PGPKeyRegistry registry) throws IOException {
        final int v = PGPFileHelper.readScalar1(is);
        if (v != 4 && v != 5)
            throw new PGPPacketException("Unsupported signature version [" + v + "] (only 4 and 5 supported).");
        version = v;
        signatureType = PGPSignatureType.read(is);
        publicKeyType = PGPPublicKeyType.read(is);
        hashAlgorithm = PGPHashAlgorithm.read(is);
        // The hashed area is framed separately from the unhashed one, and both frames must be read
        // in this order because they sit back to back in the stream.
        PGPSubpacketFrame hashed = PGPSubpacketFrame.readHashed(is);
        hashedSubpackets = hashed.readSubpackets(is);
        final PGPSubpacketFrame unhashed = PGPSubpacketFrame.readUnhashed(is);
        unhashedSubpackets = unhashed.readSubpackets(is);
        checksum = PGPFileHelper.readScalar2(is);
        // The layout of the signature values depends on the key algorithm read earlier.
        signatureData = PGPSignatureData.read(is, publicKeyType);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        PGPFileHelper.writeScalar1(os, version);
        signatureType.write(os);
        publicKeyType.write(os);
        hashAlgorithm.write(os);
        PGPSubpacketFrame.write(os, hashedSubpackets);
        PGPSubpacketFrame.write(os, unhashedSubpackets);
        PGPFileHelper.writeScalar2(os, checksum);
        signatureData.write(os);
    }

    public void writeHash(OutputStream os) throws IOException {
        PGPFileHelper.writeScalar1(os, version);
        signatureType.write(os);
        publicKeyType.write(os);
        hashAlgorithm.write(os);
        // subSize is the byte count reported by the subpacket frame writer. Together with the four
        // header bytes above, it forms the length stated in the trailer.
        final long subSize = PGPSubpacketFrame.write(os, hashedSubpackets);
        // The trailer is the version, 0xFF, then the length, four bytes for version 4 and eight for
        // version 5. For example, if subSize is 30, the length field is 34.
        PGPFileHelper.writeScalar1(os, version);
        PGPFileHelper.writeScalar1(os, 255);
        if (version == 5)
            os.write(PGPFileHelper.formatScalar8(4 + subSize));
        else
            PGPFileHelper.writeScalar4(os, 4 + subSize);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PGPSignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(PGPSignatureType signatureType) {
        this.signatureType = signatureType;
    }

    public PGPPublicKeyType getPublicKeyType() {
        return publicKeyType;
    }

    public void setPublicKeyType(PGPPublicKeyType publicKeyType) {
        this.publicKeyType = publicKeyType;
    }

    public PGPHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(PGPHashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public List<PGPSubpacket> getHashedSubpackets() {
        return hashedSubpackets;
    }

    public void setHashedSubpackets(List<PGPSubpacket> hashedSubpackets) {
        this.hashedSubpackets = hashedSubpackets;
    }

    /**
     * Returns the first hashed subpacket of the given type. It returns null when the list is unset
     * or contains no match.
     */
    public PGPSubpacket getHashedByType(PGPSubpacketType type) {
        if (hashedSubpackets == null)
            return null;
        for (PGPSubpacket sub : hashedSubpackets) {
            if (sub.getType() == type)
                return sub;
        }
        return null;
    }

    public List<PGPSubpacket> getUnhashedSubpackets() {
        return unhashedSubpackets;
    }

    public void setUnhashedSubpackets(List<PGPSubpacket> unhashedSubpackets) {
        this.unhashedSubpackets = unhashedSubpackets;
    }

    /**
     * Works like getHashedByType, but searches only the unhashed area.
     */
    public PGPSubpacket getUnhashedByType(PGPSubpacketType type) {
        if (unhashedSubpackets == null)
            return null;
        for (PGPSubpacket sub : unhashedSubpackets) {
            if (sub.getType() == type)
                return sub;
        }
        return null;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public PGPSignatureData getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(PGPSignatureData signatureData) {
        this.signatureData = signatureData;
    }

    /**
     * Combines the first two digest bytes big-endian. For example, a hash starting 0xAB 0xCD gives
     * 0xABCD (43981). The array must hold at least two bytes.
     */
    public static final int calculateChecksum(byte[] hash) {
         return ((hash[0] & 0xff) << 8) | (hash[1] & 0xff);
     }

    /**
     * The content function must update the digest with the signed data and the writeHash trailer
     * and return the final digest. hashAlgorithm's toString value is used as the JCE digest name.
     */
    public boolean verifyContent(PGPPublicKey pubKey, Function<MessageDigest, byte[]> content) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        final MessageDigest md = MessageDigest.getInstance(hashAlgorithm.toString());
        final byte[] hash = content.apply(md);
        final int check = calculateChecksum(hash);
        final boolean checksumOk = check == getChecksum();
        log.info(String.format(Locale.ENGLISH, "Signature hash [%s] checksum [%04X] is [%s]", HexHelper.formatHex(hash), getChecksum(), checksumOk));
        // A quick-check mismatch returns false without running the public-key verification.
        if (!checksumOk)
            return false;
        final boolean ok = PGPSigner.verifyHashSignature(pubKey, hashAlgorithm, hash, signatureData);
        log.info("Signature check is [{}].", ok);
        return ok;
    }

    @Override
    public String toString() {
        // Each field is put on its own line, and the checksum is shown as four uppercase hex
        // digits.
        return "PGPSignature [version=" + version + ",\nsignatureType=" + signatureType + ",\npublicKeyType=" + publicKeyType + ",\nhashAlgorithm=" + hashAlgorithm
                + ",\nhashedSubpackets=" + hashedSubpackets + ",\nunhashedSubpackets=" + unhashedSubpackets + ",\nchecksum="
                + String.format(Locale.ENGLISH, "%04X", checksum) + ",\nsignatureData=" + signatureData + "]";
    }
}
