/*
 * Subpacket that carries the signer's user ID, decoded from and encoded to UTF-8.
 */
package org.evdevia.login.pgp.sub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PGPSignerUserIDSubpacket extends PGPSubpacket {
    private static final long serialVersionUID = 6665312540044269079L;
    private String            userID;

    @Override
    public PGPSubpacketType getType() {
        return PGPSubpacketType.signerUserID;
    }

    public String getUserID() {
        return userID;
    }

    public void setKeyId(String userID) {
        this.userID = userID;
    }

    @Override
    public void read(InputStream is) throws IOException {
        // Takes every remaining byte of the given stream; readSubpackets passes a
        // PGPPacketInputStream built from this subpacket's header.
        this.userID = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public long getBodySize() {
        // Counts encoded bytes, not characters, so "é" counts as 2; a null userID makes getBytes
        // throw.
        return this.userID.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        os.write(this.userID.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "\n  PGPSignerUserIDSubpacket " + this.userID;
    }
}
