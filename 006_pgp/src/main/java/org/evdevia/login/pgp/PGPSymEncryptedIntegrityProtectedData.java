/*
 * Handles only the leading version byte of a symmetrically encrypted integrity-protected data
 * packet: read accepts version 1 alone and stores it, and write emits the stored version.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

/**
 * read consumes exactly one byte, leaving any following bytes in the stream to the caller.
 */
public class PGPSymEncryptedIntegrityProtectedData extends PGPPacket {
    private static final long serialVersionUID = 24665554993933104L;

    private int version;

    @Override
    public PGPPacketType getType() {
        return PGPPacketType.symmetricallyEncryptedAndIntegrityProtectedData;
    }

    @Override
    public void read(InputStream is, PGPKeyRegistry registry) throws IOException {
        final int v = PGPFileHelper.readScalar1(is);
        if (v != 1)
            throw new PGPPacketException("Unsupported Sym. Encrypted Integrity Protected Data version [" + v + "] (only 1 supported).");
        version = v;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        PGPFileHelper.writeScalar1(os, version);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "PGPSymEncryptedIntegrityProtectedData [version=" + version + "]";
    }
}
