/*
 * Reads and writes a version-3 public-key encrypted session key packet: a version byte, the
 * recipient key id, the algorithm tag, then algorithm-specific encrypted session data. read looks
 * up the key id in the optional registry. It passes the resolved public key, or null when there is
 * no registry or no match, to PGPEncryptedSessionKeyData.read, so decoding the session data can
 * use the recipient key. write emits the same four parts in the same order.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public-Key Encrypted Session Key Packet
 *
 */
public class PGPPublicKeyEncryptedSessionKey extends PGPPacket {
    private static final Logger log = LoggerFactory.getLogger(PGPPublicKeyEncryptedSessionKey.class);

    private static final long serialVersionUID = -7895132268323296621L;

    private int version;

    private PGPKeyId keyId;

    private PGPPublicKeyType publicKeyType;

    private PGPEncryptedSessionKeyData sessionData;

    @Override
    public PGPPacketType getType() {
        return PGPPacketType.publicKeyEcryptedSessionKey;
    }

    @Override
    public void read(InputStream is, PGPKeyRegistry registry) throws IOException {
        final int v = PGPFileHelper.readScalar1(is);
        // Only version 3 is accepted; anything else stops parsing before the key id is read.
        if (v != 3)
            throw new PGPPacketException("Unsupported signature version [" + v + "] (only 3 supported).");
        version = v;
        keyId = PGPKeyId.read(is);
        publicKeyType = PGPPublicKeyType.read(is);
        // A null registry skips the lookup entirely, which has the same effect as an unknown key
        // id.
        final PGPVerifiedKey key = registry == null ? null : registry.getKey(keyId);
        final PGPPublicKey publicKey;
        if (key == null) {
            publicKey = null;
        } else {
            publicKey = key.getPublicKey();
            // The resolved key is logged at info level only when the lookup succeeded.
            log.info("Resolved keyId [{}] to [{}]", keyId, publicKey);
        }
        // The remaining bytes are decoded according to the algorithm tag, with the possibly null
        // public key passed along.
        this.sessionData = PGPEncryptedSessionKeyData.read(is, publicKeyType, publicKey);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        PGPFileHelper.writeScalar1(os, version);
        keyId.write(os);
        publicKeyType.write(os);
        // sessionData must have been read or set; write does not check for null.
        sessionData.write(os);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PGPPublicKeyType getPublicKeyType() {
        return publicKeyType;
    }

    public void setPublicKeyType(PGPPublicKeyType publicKeyType) {
        this.publicKeyType = publicKeyType;
    }

    public PGPKeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(PGPKeyId keyId) {
        this.keyId = keyId;
    }

    public PGPEncryptedSessionKeyData getSessionData() {
        return sessionData;
    }

    public void setSessionData(PGPEncryptedSessionKeyData sessionData) {
        this.sessionData = sessionData;
    }

    @Override
    public String toString() {
        return "PGPPublicKeyEncryptedSessionKey [version=" + version + ", keyId=" + keyId + ", publicKeyType=" + publicKeyType + ", sessionData="
                + sessionData + "]";
    }
}
