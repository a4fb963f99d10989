package org.evdevia.login.pgp;

import java.time.Instant;

/**
 * Immutable result of a successful signature check, pairing the signing key and signer user ID
 * with the signature's creation time and expiry.
 */
public class PGPVerifiedSignature {
    private final PGPVerifiedKey signingKey;
    private final String signerUserID;
    private final Instant timestamp;
    private final Instant expiry;
    /**
     * Arguments are stored as passed, with no checks, so any of them may be null if the caller
     * supplies null.
     */
    public PGPVerifiedSignature(PGPVerifiedKey signingKey, String signerUserID, Instant timestamp, Instant expiry) {
        super();
        this.signingKey = signingKey;
        this.signerUserID = signerUserID;
        this.timestamp = timestamp;
        this.expiry = expiry;
    }
    public PGPVerifiedKey getSigningKey() {
        return signingKey;
    }
    public String getSignerUserID() {
        return signerUserID;
    }
    public Instant getTimestamp() {
        return timestamp;
    }
    public Instant getExpiry() {
        return expiry;
    }
    @Override
    public String toString() {
        return "PGPVerifiedSignature [signingKey=" + signingKey + ", signerUserID=" + signerUserID + ", timestamp=" + timestamp
                + ", expiry=" + expiry + "]";
    }
}
