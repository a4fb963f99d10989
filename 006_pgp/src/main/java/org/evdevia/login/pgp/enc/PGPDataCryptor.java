/*
 * Reads and writes OpenPGP messages: it decrypts and verifies incoming messages, and signs,
 * compresses and encrypts literal data for output. To decrypt, it collects the leading session-key
 * packets and asks a PGPSessionKeyDecryptor for candidate private keys. It unwraps the AES session
 * key and then decrypts either a CFB integrity-protected packet or an AEAD packet. The literal
 * body is spooled into a temporary file so that each trailing signature can re-hash it before the
 * caller reads it. To write, it generates a random 256-bit session key, writes one session-key
 * packet per recipient, and streams the data through optional compression, a one-pass signature
 * and an MDC.
 */
package org.evdevia.login.pgp.enc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.evdevia.login.pgp.PGPAEADAlgorithm;
import org.evdevia.login.pgp.PGPAEADEncryptedDataPacket;
import org.evdevia.login.pgp.PGPCompressedData;
import org.evdevia.login.pgp.PGPCompression;
import org.evdevia.login.pgp.PGPHashAlgorithm;
import org.evdevia.login.pgp.PGPIdentity;
import org.evdevia.login.pgp.PGPKeyId;
import org.evdevia.login.pgp.PGPKeyVault;
import org.evdevia.login.pgp.PGPLiteralData;
import org.evdevia.login.pgp.PGPModificationDetectionCode;
import org.evdevia.login.pgp.PGPOnePassSignature;
import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyEncryptedSessionKey;
import org.evdevia.login.pgp.PGPSecretKeyType;
import org.evdevia.login.pgp.PGPSignature;
import org.evdevia.login.pgp.PGPSignatureType;
import org.evdevia.login.pgp.PGPSymEncryptedIntegrityProtectedData;
import org.evdevia.login.pgp.PGPVerifiedKey;
import org.evdevia.login.pgp.PGPVerifiedSignature;
import org.evdevia.login.pgp.helper.AEADCipher;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.MDCTrailerInputStream;
import org.evdevia.login.pgp.helper.PGPAEADInputStream;
import org.evdevia.login.pgp.helper.PGPAEADOutputStream;
import org.evdevia.login.pgp.sign.PGPHashSigner;
import org.evdevia.login.pgp.stream.PGPFileReader;
import org.evdevia.login.pgp.stream.PGPPacketOutputStream;
import org.evdevia.login.pgp.sub.PGPIssuerFingerprintSubpacket;
import org.evdevia.login.pgp.sub.PGPIssuerSubpacket;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.evdevia.login.pgp.sub.PGPSignatureCreationSubpacket;
import org.evdevia.login.pgp.sub.PGPSignatureData;
import org.evdevia.login.pgp.sub.PGPSignatureExpirationSubpacket;
import org.evdevia.login.pgp.sub.PGPSignerUserIDSubpacket;
import org.evdevia.login.pgp.sub.PGPSubpacketType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set once from the Builder; digests, ciphers and temporary files are
 * created fresh inside each call, so one instance carries no state from one message to the next.
 */
public class PGPDataCryptor {
    private static final Logger log = LoggerFactory.getLogger(PGPDataCryptor.class);

    private final PGPKeyVault vault;
    private final PGPCompression compression;
    private final PGPAEADAlgorithm aeadAlgorithm;
    private final int compressionLevel;
    /**
     * When non-null, used as the signature creation time instead of the current clock, so that
     * repeated signing runs produce the same hashed subpackets.
     */
    private final Instant fakeInstant;
    /**
     * When true, a missing or mismatching MDC is only logged instead of raising DigestException;
     * an unexpected or duplicate MDC still fails.
     */
    private final boolean ignoreMDC;
    /**
     * When true, signatures whose issuer key is not in the vault are skipped with a warning
     * instead of aborting with NoSuchElementException.
     */
    private final boolean ignoreUnknownSigners;
    /**
     * Source of the session key, the CFB random prefix and the AEAD start nonce, and also handed
     * to session-key encryption.
     */
    private final SecureRandom randomGenerator;

    private PGPDataCryptor(Builder b) {
        this.vault = b.vault;
        this.compression = b.compression;
        this.compressionLevel = b.compressionLevel;
        this.aeadAlgorithm = b.aeadAlgorithm;
        this.fakeInstant = b.fakeInstant;
        this.ignoreMDC = b.ignoreMDC;
        this.ignoreUnknownSigners = b.ignoreUnknownSigners;
        try {
            // Without an explicit generator, the platform's strong SecureRandom is used; a
            // platform that offers none turns the checked exception into IllegalStateException.
            this.randomGenerator = b.randomGenerator == null ? SecureRandom.getInstanceStrong() : b.randomGenerator;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot instantiate random generator", e);
        }
    }

    public PGPKeyVault getVault() {
        return vault;
    }

    public PGPCompression getCompression() {
        return compression;
    }

    public Instant getFakeInstant() {
        return fakeInstant;
    }

    public boolean isIgnoreMDC() {
        return ignoreMDC;
    }

    public boolean isIgnoreUnknownSigners() {
        return ignoreUnknownSigners;
    }

    /**
     * Called once the encrypted packet has been fully consumed: any further packet in the outer
     * stream is rejected, so nothing can be appended after the encrypted data.
     */
    protected void checkEOF(PGPFileReader bin, String context) {
        if (bin.iterator().hasNext())
            throw new IllegalArgumentException("PGP Message contains garbage after MDC packet at [" + context + "].");
    }

    /**
     * Consumes every packet that follows the literal or compressed data, accepting only MDC and
     * signature packets. A non-null md means an MDC is expected and is compared against a SHA-1
     * snapshot; null means any MDC is an error. For each signature the whole content in channel is
     * re-hashed, so channel must hold the complete literal body and be at position 0 on entry; it
     * is rewound after each signature. Verified signatures are appended to the caller's list.
     */
    protected void checkMDC(
            final PGPFileReader bin, final String context, final SeekableByteChannel channel, final MessageDigest md,
            final List<PGPVerifiedSignature> signatures, final MDCTrailerInputStream mdcTrailer
    ) throws Exception {
        boolean foundMDC = false;
        while (true) {
            // the MDC hash also covers the tag and length octets of the MDC packet itself
            final byte[] calculated = md == null ? null : ((MessageDigest) md.clone()).digest(new byte[] { (byte) 0xd3, 0x14 });
            if (!bin.iterator().hasNext()) {
                // End of input: a missing MDC is fatal only when one was expected (md non-null)
                // and ignoreMDC is off; inside compressed data and on AEAD or plain messages this
                // case is always just logged.
                // The MDC held back from the decrypted body: the tag, the length 20 and the hash.
                final byte[] trailer = mdcTrailer == null ? null : mdcTrailer.getTrailer();
                if (md != null && trailer != null && trailer[0] == (byte) 0xd3 && trailer[1] == 0x14) {
                    if (Arrays.equals(Arrays.copyOfRange(trailer, 2, trailer.length), calculated))
                        log.info("MDC [{}] in [{}] is OK.", HexHelper.formatHex(trailer, 2, trailer.length), context);
                    else if (ignoreMDC)
                        log.warn("MDC in [{}] differs from checksum [{}], ignoring this.", context, HexHelper.formatHex(calculated));
                    else
                        throw new DigestException("MDC in [" + context + "] differs from checksum [" + HexHelper.formatHex(calculated) + "].");
                    return;
                }
                if (!foundMDC) {
                    if (md != null && !ignoreMDC)
                        throw new DigestException("Missing MDC in [" + context + "].");
                    log.info("No MDC in [{}].", context);
                }
                return;
            }
            final PGPPacket pkt = bin.iterator().next();
            if (pkt instanceof PGPModificationDetectionCode mdc) {
                // md is null for the reader inside compressed data, for AEAD bodies and for
                // unencrypted messages, so an MDC packet in any of those positions is rejected.
                if (md == null)
                    throw new DigestException(
                            "Unexpected MDC [" + HexHelper.formatHex(mdc.getMdc()) + "] in [" + context + "]."
                    );
                if (foundMDC)
                    throw new DigestException(
                            "Duplicate MDC [" + HexHelper.formatHex(mdc.getMdc()) + "] in [" + context + "]."
                    );
                log.info("Found MDC [{}] in [{}]", mdc, context);
                if (Arrays.equals(mdc.getMdc(), calculated)) {
                    log.info("MDC [{}] in [{}] is OK.", HexHelper.formatHex(mdc.getMdc()), context);
                } else if (ignoreMDC) {
                    log.warn(
                            "MDC [{}] in [{}] differs from checksum [{}], ignoring this.",
                            HexHelper.formatHex(mdc.getMdc()), context, HexHelper.formatHex(calculated)
                    );
                } else
                    throw new DigestException(
                            "MDC [" + HexHelper.formatHex(mdc.getMdc()) + "] in [" + context +
                                    "] differs from checksum [" + HexHelper.formatHex(calculated) + "]."
                    );
                // The loop keeps going after the MDC so that a second MDC is caught as a duplicate
                // and any remaining packets are still checked.
                foundMDC = true;
                continue;
            }
            if (!(pkt instanceof PGPSignature sig))
                throw new IllegalArgumentException(
                        "PGP Message contains non-MDC packet of type [" + pkt.getType() + "] at [" + context + "]."
                );
            log.info("Found Signature [{}] for [{}]", sig, context);
            // The issuer key ID is read only from the unhashed subpackets, matching where
            // signInner places it; a signature without an issuer there is rejected.
            final PGPIssuerSubpacket issuer = (PGPIssuerSubpacket) sig.getUnhashedByType(PGPSubpacketType.issuer);
            if (issuer == null) throw new IllegalArgumentException("Data signature contains no issuer.");
            // The signer must be in the vault with signature usage; a null result means either an
            // unknown key or one not usable for signing.
            final PGPVerifiedKey pubKey = vault.getKeyForUsage(issuer.getKeyId(), PGPKeyFlags.signature);
            if (pubKey == null) {
                if (ignoreUnknownSigners) {
                    log.warn("Ignoring signature of unkown key [{}]", issuer.getKeyId());
                    continue;
                }
                throw new NoSuchElementException("Cannot find signer key [" + issuer.getKeyId() + "] in key vault.");
            }
            log.info("Resolved signer to [{}]", pubKey);
            final PGPSignatureCreationSubpacket csp = (PGPSignatureCreationSubpacket) sig.getHashedByType(
                    PGPSubpacketType.signatureCreationTime
            );
            final PGPSignatureExpirationSubpacket esp = (PGPSignatureExpirationSubpacket) sig.getHashedByType(
                    PGPSubpacketType.signatureExpirationTime
            );
            final PGPSignerUserIDSubpacket suid = (PGPSignerUserIDSubpacket) sig.getHashedByType(
                    PGPSubpacketType.signerUserID
            );
            // The signature's hashed trailer is appended after the document bytes, the same order
            // signInner uses when creating the hash.
            final byte[] trailer;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                sig.writeHash(bos);
                trailer = bos.toByteArray();
            }
            // verifyContent hands in a digest for the signature's algorithm; the callback streams
            // the whole temporary file into it in 16 KiB chunks and finishes with the trailer.
            final boolean ok = sig.verifyContent(pubKey.getPublicKey(), dgst -> {
                ByteBuffer buf = ByteBuffer.allocate(16384);
                try {
                    while (channel.read(buf) > 0) {
                        // Equivalent to flip(): limit becomes the number of bytes just read and
                        // position returns to 0, so update consumes only the filled part; clear()
                        // then readies the buffer for the next read. The loop ends when read
                        // returns -1 at end of file.
                        buf.limit(buf.position());
                        buf.position(0);
                        dgst.update(buf);
                        buf.clear();
                    }
                    // Rewinding lets the next signature, or later the content consumer, start
                    // again from the first byte of the content.
                    channel.position(0);
                } catch (IOException e) {
                    // The callback cannot throw checked exceptions, so I/O errors are wrapped and
                    // propagate out of verifyContent unchecked.
                    throw new UncheckedIOException("Error hashing [" + context + "]", e);
                }
                return dgst.digest(trailer);
            });
            if (!ok) throw new SignatureException("Error verifying document signature.");
            // Creation time, expiration time and signer user ID are optional hashed subpackets;
            // any that are absent are recorded as null.
            final PGPVerifiedSignature vsig = new PGPVerifiedSignature(
                    pubKey, suid == null ? null : suid.getUserID(),
                    csp == null ? null : csp.getTimestamp(), esp == null ? null : esp.getTimestamp()
            );
            log.info("Signature [{}] verified [{}]", vsig, ok);
            signatures.add(vsig);
        }
    }

    /**
     * Handles the first content packet of a decrypted or plain message, which is either one
     * compressed packet holding a literal packet or a literal packet directly. The literal body is
     * copied into channel, then checkMDC checks everything after it. The consumer is invoked only
     * after checkMDC returns without throwing, and it reads the content from channel at position
     * 0.
     */
    protected void uncompress(
            final PGPFileReader bin, final BiConsumer<PGPLiteralData, InputStream> contentConsumer,
            final MessageDigest md, final SeekableByteChannel channel, final List<PGPVerifiedSignature> signatures,
            final MDCTrailerInputStream mdcTrailer
    ) throws Exception {
        PGPPacket data = bin.iterator().next();
        // One-pass signature packets carry no data that is checked here; the matching full
        // signatures are verified afterwards in checkMDC.
        while (data instanceof PGPOnePassSignature ops) {
            log.info("Ignoring one-pass signature packet [{}].", ops);
            data = bin.iterator().next();
        }
        if (data instanceof PGPCompressedData cd) {
            log.info("Processing [{}]", cd);
            final PGPLiteralData cld;
            // Nested resources close in reverse order: the inner reader first, then the
            // decompressor, then the compressed packet body.
            try (
                    InputStream dbody = bin.fetchPacketBody();
                    InputStream zis = cd.decompress(dbody);
                    PGPFileReader zbin = PGPFileReader.openBinary(zis, vault)
            ) {
                PGPPacket zdata = zbin.iterator().next();
                while (zdata instanceof PGPOnePassSignature ops) {
                    log.info("Ignoring compressed one-pass signature packet [{}].", ops);
                    zdata = zbin.iterator().next();
                }
                if (!(zdata instanceof PGPLiteralData ld))
                    throw new IllegalArgumentException(
                            "Decompressed PGP Message does not contain a literalData packet."
                    );
                log.info("Consuming decompressed data [{}]", ld);
                try (InputStream lbody = zbin.fetchPacketBody()) {
                    // The output stream over the channel is deliberately not closed, because
                    // closing it would also close the channel that is still needed for hashing and
                    // for the consumer.
                    lbody.transferTo(Channels.newOutputStream(channel));
                }
                channel.position(0);
                // Signatures stored inside the compressed data are verified here; md is null
                // because an MDC never belongs inside compressed data.
                checkMDC(zbin, "decompressed-body", channel, null, signatures, null);
                // Draining the rest of the compressed packet advances the outer reader to the
                // following packet and feeds every remaining byte into the outer digest before the
                // MDC snapshot.
                dbody.transferTo(OutputStream.nullOutputStream());
                cld = ld;
            }
            // Packets after the compressed packet are checked against the decryption digest, so
            // the MDC and any signatures there are handled as well.
            checkMDC(bin, "decrypted-body", channel, md, signatures, mdcTrailer);
            try (InputStream cis = Channels.newInputStream(channel)) {
                // Closing this stream also closes the channel; the caller's try-with-resources on
                // the channel then has nothing left to close.
                contentConsumer.accept(cld, cis);
            }
        } else if (data instanceof PGPLiteralData ld) {
            log.info("Consuming uncompressed data [{}]", ld);
            try (
                    InputStream lbody = bin.fetchPacketBody();
                    OutputStream cos = Channels.newOutputStream(channel)
            ) {
                lbody.transferTo(cos);
                // Rewinding is required before checkMDC, which hashes the content from the start
                // for each signature.
                channel.position(0);
                checkMDC(bin, "decrypted-body", channel, md, signatures, mdcTrailer);
                try (InputStream cis = Channels.newInputStream(channel)) {
                    contentConsumer.accept(ld, cis);
                }
            }
        } else
            throw new IllegalArgumentException(
                    "Decrypted PGP Message does not contain a compressedData or literalData packet."
            );
    }

    /**
     * Decrypts one message read from bin and passes its literal data to contentConsumer. It
     * returns the signatures verified inside the message, or an empty list when it carries none.
     * The caller keeps ownership of bin.
     */
    public List<PGPVerifiedSignature> decrypt(
            final PGPFileReader bin, final PGPSessionKeyDecryptor decryptor,
            final BiConsumer<PGPLiteralData, InputStream> contentConsumer
    ) throws Exception {
        final Map<PGPKeyId, PGPEncryptedSessionKeyData> sessionDataByKeyId = new HashMap<>();
        PGPPacket packet;
        // Leading session-key packets are consumed here; the first packet of any other kind stays
        // in packet and decides the decryption branch below. With duplicate key IDs the later
        // packet replaces the earlier one.
        while ((packet = bin.iterator().next()) instanceof PGPPublicKeyEncryptedSessionKey pkesk) {
            sessionDataByKeyId.put(pkesk.getKeyId(), pkesk.getSessionData());
        }
        log.info("Session key is encrypted for key IDs {}", sessionDataByKeyId.keySet());
        final List<PGPVerifiedKey> resolvedKeys = decryptor.selectKeys(vault, sessionDataByKeyId.keySet());
        if (resolvedKeys.size() == 0)
            throw new NoSuchElementException("Cannot find any private key for decryption.");
        log.info("Resolved private key candidates {}", resolvedKeys);
        SecretKey sk = null;
        // Candidates are tried in the order the decryptor returned them until one yields a key;
        // each failure is logged and the next candidate is tried.
        for (int i = 0; sk == null && i < resolvedKeys.size(); ++i) {
            final PGPVerifiedKey key = resolvedKeys.get(i);
            final PGPPublicKey pubKey = key.getPublicKey();
            final PGPKeyId keyId = pubKey.getKeyHash().getKeyId();
            final PGPEncryptedSessionKeyData sessionData = sessionDataByKeyId.get(keyId);
            log.info("Decrypting AES session key with key #{}/{} [{}]...", i + 1, resolvedKeys.size(), key);
            try {
                sk = decryptor.decryptSessionKey(pubKey, sessionData);
                log.info(
                        "Successfully decrypted AES session key with key #{}/{} [{}].", i + 1, resolvedKeys.size(), key
                );
            } catch (Exception e) {
                log.error(
                        "Error decrypting AES session key with key #{}/{} [{}].", i + 1, resolvedKeys.size(), key, e
                );
            }
        }
        if (sk == null)
            throw new NoSuchElementException(
                    "Could not decrypt session key with any of the [" + resolvedKeys.size() + "] resolved private keys."
            );
        if (packet instanceof PGPSymEncryptedIntegrityProtectedData seipd) {
            log.info("Decrypting [{}]", seipd);
            // OpenPGP CFB mode: the IV is all zeros and the encrypted random prefix takes its
            // place, so no padding is involved.
            final Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
            final int blockSize = c.getBlockSize();
            final IvParameterSpec params = new IvParameterSpec(new byte[blockSize]);
            c.init(Cipher.DECRYPT_MODE, sk, params);
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            final List<PGPVerifiedSignature> signatures = new ArrayList<>();
            try (
                    InputStream body = bin.fetchPacketBody();
                    CipherInputStream cis = new CipherInputStream(body, c);
                    MDCTrailerInputStream mdcTrailer = new MDCTrailerInputStream(cis);
                    DigestInputStream dis = new DigestInputStream(mdcTrailer, md)
            ) {
                // Reads blockSize + 2 bytes, 18 for AES: a 16-byte random prefix followed by
                // copies of its last two bytes. These bytes pass through dis, so the prefix is
                // part of the SHA-1 that the MDC is compared against.
                final byte[] decryptedHeader = dis.readNBytes(blockSize + 2);
                if (log.isDebugEnabled()) log.debug("decryptedHeader={}", HexHelper.formatHex(decryptedHeader));
                // the last two octets of the random prefix are repeated as a quick check
                if (decryptedHeader[blockSize - 2] != decryptedHeader[blockSize] ||
                        decryptedHeader[blockSize - 1] != decryptedHeader[blockSize + 1])
                    throw new BadPaddingException("CFB header checksum mismatch.");
                // DELETE_ON_CLOSE removes the spooled plaintext once the channel is closed, on
                // success or on exception.
                final Path tmpFile = Files.createTempFile("pgp-tools-cntnt", ".tmp");
                log.info("Processing decrypted body of [{}].", seipd);
                try (
                        SeekableByteChannel channel = Files.newByteChannel(
                                tmpFile, StandardOpenOption.DELETE_ON_CLOSE,
                                StandardOpenOption.READ, StandardOpenOption.WRITE
                        );
                        PGPFileReader dbin = PGPFileReader.openBinary(dis, vault)
                ) {
                    // md is passed so that checkMDC can require and verify the MDC packet at the
                    // end of the decrypted body.
                    uncompress(dbin, contentConsumer, md, channel, signatures, mdcTrailer);
                }
            }
            // Runs only after the inner reader and the decrypting streams are closed, so the whole
            // encrypted packet has been consumed.
            checkEOF(bin, "encrypted-body");
            return signatures;
        } else if (packet instanceof PGPAEADEncryptedDataPacket aeadp) {
            log.info("Decrypting [{}]", aeadp);
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            final List<PGPVerifiedSignature> signatures = new ArrayList<>();
            // The digest is still chained into the stream, but uncompress receives null for it, so
            // on this path no MDC is expected and one that appears is rejected.
            final AEADCipher aead = aeadp.makeAEADCipher();
            try (
                    InputStream body = bin.fetchPacketBody();
                    PGPAEADInputStream cis = new PGPAEADInputStream(
                            body, aead, sk, aeadp.getNonceLength(), aeadp.makeAADHeader(), aeadp.getChunkSize()
                    );
                    DigestInputStream dis = new DigestInputStream(cis, md)
            ) {
                final Path tmpFile = Files.createTempFile("pgp-tools-cntnt", ".tmp");
                log.info("Processing decrypted body of [{}].", aeadp);
                try (
                        SeekableByteChannel channel = Files.newByteChannel(
                                tmpFile, StandardOpenOption.DELETE_ON_CLOSE,
                                StandardOpenOption.READ, StandardOpenOption.WRITE
                        );
                        PGPFileReader dbin = PGPFileReader.openBinary(dis, vault)
                ) {
                    uncompress(dbin, contentConsumer, null, channel, signatures, null);
                }
            }
            checkEOF(bin, "encrypted-body");
            return signatures;
        } else
            throw new IllegalArgumentException(
                    "PGP Message file does not contain a symEncryptedIntegrityProtectedData packet."
            );
    }

    /**
     * Opens the file as either an ASCII-armored block labelled PGP MESSAGE or as binary, and
     * closes it after decrypting.
     */
    public List<PGPVerifiedSignature> decrypt(
            final Path path, final PGPSessionKeyDecryptor decryptor,
            final BiConsumer<PGPLiteralData, InputStream> contentConsumer
    ) throws Exception {
        try (PGPFileReader bin = PGPFileReader.openPEMOrBinary(path, "PGP MESSAGE", vault)) {
            return decrypt(bin, decryptor, contentConsumer);
        }
    }

    /**
     * Handles an unencrypted message: content is spooled to a temporary file, signatures are
     * verified against it, and any MDC packet is rejected because md is null.
     */
    public List<PGPVerifiedSignature> verify(
            final PGPFileReader bin, final BiConsumer<PGPLiteralData, InputStream> contentConsumer
    ) throws Exception {
        final List<PGPVerifiedSignature> signatures = new ArrayList<>();
        final Path tmpFile = Files.createTempFile("pgp-tools-cntnt", ".tmp");
        try (
                SeekableByteChannel channel = Files.newByteChannel(
                        tmpFile, StandardOpenOption.DELETE_ON_CLOSE,
                        StandardOpenOption.READ, StandardOpenOption.WRITE
                )
        ) {
            uncompress(bin, contentConsumer, null, channel, signatures, null);
        }
        return signatures;
    }

    public List<PGPVerifiedSignature> verify(
            final Path path, final BiConsumer<PGPLiteralData, InputStream> contentConsumer
    ) throws Exception {
        try (PGPFileReader bin = PGPFileReader.openPEMOrBinary(path, "PGP MESSAGE", vault)) {
            return verify(bin, contentConsumer);
        }
    }

    /**
     * Writes an MDC only when os is the digesting stream of the CFB path; the return value tells
     * the caller whether that happened. The digest is completed with the MDC tag and length bytes
     * before the packet is written, which matches the check in checkMDC.
     */
    protected boolean writeMDC(final OutputStream os) throws IOException {
        if (os instanceof DigestOutputStream dos) {
            log.info("Writing MDC packet.");
            final MessageDigest mdc = dos.getMessageDigest();
            final PGPModificationDetectionCode mdcp = new PGPModificationDetectionCode();
            mdcp.setMdc(mdc.digest(new byte[] { (byte) 0xd3, 0x14 }));
            PGPPacketOutputStream.writePacket(os, mdcp);
            return true;
        } else
            return false;
    }

    /**
     * Writes a one-pass signature packet, then the literal packet while hashing its content, then
     * the signature packet. It then tries to write an MDC into the same stream and returns whether
     * one was written.
     */
    protected boolean signInner(
            final OutputStream os, final PGPLiteralData ld, final InputStream is, final PGPIdentity signer,
            final PGPHashSigner engine
    ) throws Exception {
        final PGPOnePassSignature ops = new PGPOnePassSignature();
        final PGPSignature sig = new PGPSignature();
        final PGPPublicKey pubKey = signer.getKey(PGPKeyFlags.signature);
        // The signer's first preferred hash algorithm is used, so that list must be non-empty.
        final PGPHashAlgorithm hashAlgorithm = signer.getPreferredHashAlgorithms().get(0);
        log.info("Signing [{}] with key [{}] and hash [{}].", ld, pubKey, hashAlgorithm);

        ops.setVersion(3);
        // Flag 1 marks this one-pass signature as not nested, meaning no further one-pass packet
        // for the same data follows.
        ops.setFlag(1);
        ops.setHashAlgorithm(hashAlgorithm);
        ops.setKeyId(pubKey.getKeyHash().getKeyId());
        ops.setPublicKeyType(pubKey.getKeyType());
        ops.setSignatureType(PGPSignatureType.binaryDocument);

        sig.setVersion(4);
        sig.setHashAlgorithm(hashAlgorithm);
        sig.setPublicKeyType(pubKey.getKeyType());
        sig.setSignatureType(PGPSignatureType.binaryDocument);
        final PGPIssuerSubpacket iss = new PGPIssuerSubpacket();
        iss.setKeyId(pubKey.getKeyHash().getKeyId());
        // The issuer key ID goes into the unhashed area, which is where checkMDC looks it up when
        // verifying.
        sig.setUnhashedSubpackets(List.of(iss));
        final PGPIssuerFingerprintSubpacket ifp = new PGPIssuerFingerprintSubpacket();
        ifp.setKeyHash(pubKey.getKeyHash());
        final PGPSignatureCreationSubpacket csp = new PGPSignatureCreationSubpacket();
        Instant instant = fakeInstant == null ? Instant.now() : fakeInstant;
        log.info("Signature timestamp is [{}].", instant);
        csp.setTimestamp(instant);
        // The fingerprint and creation time are hashed subpackets, so both are covered by the
        // signature.
        sig.setHashedSubpackets(List.of(ifp, csp));

        PGPPacketOutputStream.writePacket(os, ops);
        // The algorithm's toString() is used as the JCA digest name.
        final MessageDigest md = MessageDigest.getInstance(hashAlgorithm.toString());
        // Only bytes read from is, the document content, reach the digest; packet headers are
        // written around them without being hashed.
        try (DigestInputStream dis = new DigestInputStream(is, md)) {
            PGPPacketOutputStream.writePacket(os, ld, dis);
        }
        // The signature's hashed trailer is appended after the content, the same order
        // verification uses in checkMDC.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            sig.writeHash(bos);
            md.update(bos.toByteArray());
        }
        byte[] hash = md.digest();
        sig.setChecksum(PGPSignature.calculateChecksum(hash));
        // The private-key operation is delegated to engine, which receives only the finished hash.
        final PGPSignatureData signatureData = engine.signHash(pubKey, hashAlgorithm, hash);
        sig.setSignatureData(signatureData);
        PGPPacketOutputStream.writePacket(os, sig);
        log.info("Successfully created signature [{}].", sig);
        // When os is a compressor or an AEAD stream this writes nothing and returns false, leaving
        // the MDC to the caller.
        return writeMDC(os);
    }

    /**
     * Without compression, signInner writes straight to os and may emit the MDC itself. With
     * compression, the signed packets go inside a compressed packet; there the compressor stream
     * is not a digest stream, so false comes back and the caller must write the MDC after the
     * compressed packet.
     */
    protected boolean signWithMDC(
            final OutputStream os, final PGPLiteralData ld, final InputStream is, final PGPIdentity signer,
            final PGPHashSigner engine
    ) throws Exception {
        if (compression == null || compression == PGPCompression.uncompressed) {
            return signInner(os, ld, is, signer, engine);
        } else {
            log.info("Setting [{}] compression for signing [{}].", compression, ld);
            final PGPCompressedData cd = new PGPCompressedData();
            cd.setCompression(compression);
            // The inner compressor closes first to flush compressed data into the packet, then the
            // compressed packet is closed.
            try (PGPPacketOutputStream pos = new PGPPacketOutputStream(os, cd.getType())) {
                cd.write(pos);
                try (OutputStream zos = cd.compress(pos, compressionLevel)) {
                    return signInner(zos, ld, is, signer, engine);
                }
            }
        }
    }

    /**
     * Produces a signed, optionally compressed message without encryption.
     */
    public void sign(
            final OutputStream os, final PGPLiteralData ld, final InputStream is, final PGPIdentity signer,
            final PGPHashSigner engine
    ) throws Exception {
        signWithMDC(os, ld, is, signer, engine);
    }

    /**
     * Writes one session-key packet per recipient, then a single encrypted packet whose plaintext
     * is the literal data. That data is optionally compressed and, when signer is non-null,
     * wrapped in one-pass signature and signature packets. signer and engine are either both set
     * or both null, as the two public entry points ensure.
     */
    protected void encryptAndSignInner(
            final OutputStream os, final PGPLiteralData ld, final InputStream is,
            final List<PGPIdentity> recipients, final PGPIdentity signer, final PGPHashSigner engine
    ) throws Exception {
        // A fresh 32-byte AES-256 session key is generated for each message and shared by all
        // recipients.
        final byte[] aes256 = new byte[32];
        randomGenerator.nextBytes(aes256);
        for (final PGPIdentity recipient : recipients) {
            // Each recipient needs a key with encryptCommunication usage; the same session key is
            // wrapped separately for each one.
            final PGPPublicKey encrKey = recipient.getKey(PGPKeyFlags.encryptCommunication);
            final PGPEncryptedSessionKeyData eskd = PGPCryptor.encryptAES256Key(encrKey, aes256, randomGenerator);
            log.info("Encrypting session key [{}] with key [{}].", ld, encrKey);
            final PGPPublicKeyEncryptedSessionKey pesk = new PGPPublicKeyEncryptedSessionKey();
            pesk.setVersion(3);
            pesk.setKeyId(encrKey.getKeyHash().getKeyId());
            pesk.setSessionData(eskd);
            pesk.setPublicKeyType(encrKey.getKeyType());
            PGPPacketOutputStream.writePacket(os, pesk);
        }
        final SecretKeySpec sk = new SecretKeySpec(aes256, "AES");
        // A null aeadAlgorithm selects the CFB packet protected by a SHA-1 MDC; otherwise the AEAD
        // packet is written.
        if (aeadAlgorithm == null) {
            log.info("Encrypting [{}] using RFC-4880 integrity protection.", ld);
            final PGPSymEncryptedIntegrityProtectedData seipd = new PGPSymEncryptedIntegrityProtectedData();
            seipd.setVersion(1);
            final Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
            final int blockSize = c.getBlockSize();
            final IvParameterSpec params = new IvParameterSpec(new byte[blockSize]);
            c.init(Cipher.ENCRYPT_MODE, sk, params);
            final byte[] header = new byte[blockSize];
            randomGenerator.nextBytes(header);
            try (final PGPPacketOutputStream pos = new PGPPacketOutputStream(os, seipd.getType())) {
                seipd.write(pos);
                final MessageDigest md = MessageDigest.getInstance("SHA-1");
                // The digest wraps the cipher stream so that it sees plaintext before encryption,
                // as the MDC requires; closing runs through dos, then cos, then the packet.
                try (
                        CipherOutputStream cos = new CipherOutputStream(pos, c);
                        DigestOutputStream dos = new DigestOutputStream(cos, md)
                ) {
                    // random prefix followed by a repetition of its last two octets
                    dos.write(header);
                    // With AES, 16 random bytes plus a repeat of bytes 14 and 15 form the 18-byte
                    // prefix that decrypt checks.
                    dos.write(header, blockSize - 2, 2);
                    if (signer == null) {
                        if (compression == null || compression == PGPCompression.uncompressed) {
                            PGPPacketOutputStream.writePacket(dos, ld, is);
                        } else {
                            log.info("Setting [{}] compression for encryption [{}].", compression, ld);
                            final PGPCompressedData cd = new PGPCompressedData();
                            cd.setCompression(compression);
                            try (PGPPacketOutputStream cpos = new PGPPacketOutputStream(dos, cd.getType())) {
                                cd.write(cpos);
                                try (OutputStream zos = cd.compress(cpos, compressionLevel)) {
                                    PGPPacketOutputStream.writePacket(zos, ld, is);
                                }
                            }
                        }
                        // Written after the literal or compressed packet has closed, so all of its
                        // bytes are already in the digest.
                        writeMDC(dos);
                    } else {
                        // Uncompressed signing writes the MDC inside signWithMDC; with compression
                        // it returns false and the MDC is appended here after the compressed
                        // packet.
                        if (!signWithMDC(dos, ld, is, signer, engine)) writeMDC(dos);
                    }
                }
            }
        } else {
            log.info("Encrypting [{}] using RFC-4880bis10 AEAD algorithm [{}].", ld, aeadAlgorithm);
            final PGPAEADEncryptedDataPacket aedp = new PGPAEADEncryptedDataPacket();
            aedp.setVersion(1);
            aedp.setAeadAlgorithm(aeadAlgorithm);
            aedp.setCipherAlgorithm(PGPSecretKeyType.AES256);
            // The chunk size read back through getChunkSize() comes from this chunk-bits value as
            // interpreted by the packet class.
            aedp.setChunkBits(14);
            final AEADCipher aead = aedp.makeAEADCipher();
            final byte[] aad = aedp.makeAADHeader();
            // The starting nonce is random, with its length dictated by the chosen AEAD algorithm.
            final byte[] nonce0 = new byte[aedp.getNonceLength()];
            randomGenerator.nextBytes(nonce0);
            try (PGPPacketOutputStream pos = new PGPPacketOutputStream(os, aedp.getType())) {
                aedp.write(pos);
                try (
                        PGPAEADOutputStream aos = new PGPAEADOutputStream(
                                pos, aead, sk, nonce0, aad, aedp.getChunkSize()
                        )
                ) {
                    // No MDC is written explicitly on this path, matching decrypt, which expects
                    // none inside an AEAD body.
                    if (signer == null) {
                        if (compression == null || compression == PGPCompression.uncompressed) {
                            PGPPacketOutputStream.writePacket(aos, ld, is);
                        } else {
                            log.info("Setting [{}] compression for encryption [{}].", compression, ld);
                            final PGPCompressedData cd = new PGPCompressedData();
                            cd.setCompression(compression);
                            try (PGPPacketOutputStream cpos = new PGPPacketOutputStream(aos, cd.getType())) {
                                cd.write(cpos);
                                try (OutputStream zos = cd.compress(cpos, compressionLevel)) {
                                    PGPPacketOutputStream.writePacket(zos, ld, is);
                                }
                            }
                        }
                    } else {
                        signWithMDC(aos, ld, is, signer, engine);
                    }
                }
            }
        }
    }

    /**
     * Both signer and engine are required here; encrypt is the entry point for unsigned output.
     */
    public void encryptAndSign(
            final OutputStream os, final PGPLiteralData ld, final InputStream is,
            final List<PGPIdentity> recipients, final PGPIdentity signer, final PGPHashSigner engine
    ) throws Exception {
        encryptAndSignInner(
                os, ld, is, recipients, Objects.requireNonNull(signer, "signer must not be null"),
                Objects.requireNonNull(engine, "engine must not be null")
        );
    }

    public void encrypt(
            final OutputStream os, final PGPLiteralData ld, final InputStream is, final List<PGPIdentity> recipients
    ) throws Exception {
        encryptAndSignInner(os, ld, is, recipients, null, null);
    }

    public static Builder builder(final PGPKeyVault vault) {
        return new Builder(vault);
    }

    /**
     * Defaults: ZLIB compression at level -1, CFB with MDC rather than AEAD, the current clock for
     * signatures, strict MDC and signer checks, and the platform's strong random generator.
     */
    public static class Builder {
        private final PGPKeyVault vault;
        private PGPCompression compression;
        private PGPAEADAlgorithm aeadAlgorithm;
        private int compressionLevel;
        private Instant fakeInstant;
        private boolean ignoreMDC;
        private boolean ignoreUnknownSigners;
        private SecureRandom randomGenerator;

        private Builder(PGPKeyVault vault) {
            this.vault = vault;
            this.compression = PGPCompression.ZLIB;
            this.compressionLevel = -1;
            this.fakeInstant = null;
            this.ignoreMDC = false;
            this.ignoreUnknownSigners = false;
            this.randomGenerator = null;
        }

        public Builder compression(PGPCompression compression) {
            // Null or uncompressed turns compression off for signing and encryption; decryption
            // follows whatever the message contains.
            this.compression = compression;
            return this;
        }

        /**
         * Only affects writing; decryption picks its branch from the packet type actually found.
         */
        public Builder aeadAlgorithm(PGPAEADAlgorithm aeadAlgorithm) {
            this.aeadAlgorithm = aeadAlgorithm;
            return this;
        }

        public Builder compressionLevel(int level) {
            this.compressionLevel = level;
            return this;
        }

        public Builder fakeInstant(Instant fakeInstant) {
            this.fakeInstant = fakeInstant;
            return this;
        }

        public Builder ignoreMDC(boolean ignoreMDC) {
            this.ignoreMDC = ignoreMDC;
            return this;
        }

        public Builder ignoreUnknownSigners(boolean ignoreUnknownSigners) {
            this.ignoreUnknownSigners = ignoreUnknownSigners;
            return this;
        }

        /**
         * Null keeps the default of creating a strong SecureRandom when the cryptor is built.
         */
        public Builder randomGenerator(SecureRandom randomGenerator) {
            this.randomGenerator = randomGenerator;
            return this;
        }

        public PGPDataCryptor build() { return new PGPDataCryptor(this); }
    }
}
