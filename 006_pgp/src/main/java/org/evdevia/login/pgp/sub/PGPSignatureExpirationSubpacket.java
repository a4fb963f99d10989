/*
 * Subpacket that holds the signature expiration time as an Instant, read and written through
 * PGPFileHelper.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;

import org.evdevia.login.pgp.helper.PGPFileHelper;

public class PGPSignatureExpirationSubpacket extends PGPSubpacket {
    private static final long serialVersionUID = 8883742779088168205L;
    private Instant           timestamp;

    @Override
    public PGPSubpacketType getType() {
        return PGPSubpacketType.signatureExpirationTime;
    }

    @Override
    public void read(InputStream is) throws IOException {
        this.timestamp = PGPFileHelper.readInstant(is);
    }

    @Override
    public long getBodySize() {
        // This is fixed at 4 whatever the timestamp; PGPSubpacketFrame.write uses it for both the
        // subpacket header and the frame length, so it must match what writeInstant emits.
        return 4;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        PGPFileHelper.writeInstant(os, timestamp);
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "\n  PGPSignatureExpirationSubpacket " + this.timestamp;
    }
}
