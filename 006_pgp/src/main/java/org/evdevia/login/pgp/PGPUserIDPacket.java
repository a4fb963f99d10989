/*
 * Holds a user ID packet as a UTF-8 string: read takes every remaining byte of the stream as the
 * ID, write emits its UTF-8 bytes, and writeHash produces the form that is hashed for signatures
 * over the ID.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.evdevia.login.pgp.helper.PGPFileHelper;

/**
 * UserID Packet
 * 
 *
 */
public class PGPUserIDPacket extends PGPPacket {

    private static final long serialVersionUID = -2614424456476672980L;

    private String userID;

    public PGPUserIDPacket() {
        super();
    }

    @Override
    public PGPPacketType getType() {
        return PGPPacketType.userID;
    }

    @Override
    public void read(InputStream is, PGPKeyRegistry registry) throws IOException {
        // readAllBytes takes everything left in the stream, so the stream must end at the packet
        // body; an empty body yields an empty string.
        this.userID = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void write(OutputStream os) throws IOException {
        os.write(this.userID.getBytes(StandardCharsets.UTF_8));
    }

    public void writeHash(OutputStream os) throws IOException {
        final byte[] data = this.userID.getBytes(StandardCharsets.UTF_8);
        // The hashed form is the marker 0xB4, a four-byte big-endian length and the bytes. For
        // example, "abc" gives B4 00 00 00 03 followed by 61 62 63.
        PGPFileHelper.writeScalar1(os, 0xb4);
        PGPFileHelper.writeScalar4(os, data.length);
        os.write(data);
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return "userID [" + userID + "]";
    }
}
