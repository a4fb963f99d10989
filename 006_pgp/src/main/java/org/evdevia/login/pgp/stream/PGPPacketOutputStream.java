/*
 * Writes everything it receives as the body of one OpenPGP packet that has a new-format header.
 * Bytes collect in buf, and each full buffer goes out behind a partial-length tag. close() sends
 * what is left, possibly nothing, behind a definite length tag and marks the stream finalized.
 */
package org.evdevia.login.pgp.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPacketHeader;
import org.evdevia.login.pgp.PGPPacketType;

/**
 * An output stream that decomposes the provided byte stream into a sequence of OpenPGP partial body lengths.
 * <ul>
 * <li>Partial body lengths are the size of the internal buffer, which must be a power of 2</li>
 * <li>The remaining bytes are written with a definite length tag on close()</li>
 * </ul>
 */
public class PGPPacketOutputStream extends FilterOutputStream {
    final private PGPPacketType type;
    final private byte[] buf;
    final private long    partialTag;
    /**
     * Counts the header byte and every body byte passed on, but not length-tag bytes; while it is
     * zero, the header byte has not been written yet.
     */
    private long          totalBytes;
    private int           nbuf;
    private boolean       finalized;

    public PGPPacketOutputStream(OutputStream out, PGPPacketType type, int buflen) {
        super(out);
        // Trailing plus leading zeros add up to 31 only when exactly one bit is set; tz > 30 also
        // rules out 2^31, which is negative as an int.
        final int tz = Integer.numberOfTrailingZeros(buflen);
        final int lz = Integer.numberOfLeadingZeros(buflen);
        if (tz > 30 || tz + lz != 31)
            throw new IllegalArgumentException("Invalid output buffer length [" + buflen + "] (must be 2^1...2^30).");
        this.type = type;
        this.buf = new byte[buflen];
        // This is the bitwise complement of buflen, so it is always negative, and writeLengthTag
        // gets it for each full block; the final block passes the non-negative nbuf instead.
        this.partialTag = 0xffffffff_ffffffffL ^ buflen;
        this.finalized = false;
    }

    public PGPPacketOutputStream(OutputStream out, PGPPacketType type) {
        this(out, type, 64 * 1024);
    }

    public static void writePacket(OutputStream os, PGPPacket packet) throws IOException {
        // Closing pos writes the final block and flushes, but os stays open because the close()
        // below never closes the wrapped stream.
        try (PGPPacketOutputStream pos = new PGPPacketOutputStream(os, packet.getType())) {
            packet.write(pos);
        }
    }

    public static void writePacket(OutputStream os, PGPPacket packet, InputStream body) throws IOException {
        try (PGPPacketOutputStream pos = new PGPPacketOutputStream(os, packet.getType())) {
            packet.write(pos);
            body.transferTo(pos);
        }
    }

    protected void spillBuf(boolean finalBlock) throws IOException {
        if (this.totalBytes == 0) {
            // 0xC0 sets bit 7, which is always one, and bit 6, the new-format flag; the packet tag
            // is ORed into the low bits.
            this.out.write(0xC0 | this.type.getTag());
            this.totalBytes += 1;
        }
        if (finalBlock) {
            // A second close() with nothing buffered returns quietly, while bytes written after
            // close() make it throw.
            if (this.finalized) {
                if (this.nbuf == 0)
                    return;
                throw new IllegalStateException("Try to write [" + this.nbuf + "] bytes after close().");
            }
            PGPPacketHeader.writeLengthTag(this.out, this.nbuf);
        } else {
            if (this.nbuf != this.buf.length)
                throw new IllegalStateException(
                        "Try to spill incomplete partial buffer (" + this.nbuf + "<" + this.buf.length + ").");
            PGPPacketHeader.writeLengthTag(this.out, this.partialTag);
        }
        this.out.write(this.buf, 0, this.nbuf);
        this.totalBytes += this.nbuf;
        this.nbuf = 0;
        this.finalized |= finalBlock;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public void write(int b) throws IOException {
        this.buf[this.nbuf++] = (byte) b;
        if (this.nbuf >= this.buf.length)
            spillBuf(false);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        // With buflen 8, nbuf 5 and len 10, three bytes fill the buffer and it is spilled, and the
        // other seven stay buffered with nbuf 7.
        while (this.nbuf + len > this.buf.length) {
            final int n = this.buf.length - this.nbuf;
            System.arraycopy(b, off, this.buf, this.nbuf, n);
            this.nbuf = this.buf.length;
            spillBuf(false);
            off += n;
            len -= n;
        }
        System.arraycopy(b, off, this.buf, this.nbuf, len);
        this.nbuf += len;
        // A buffer that is exactly full is spilled at once, so nbuf stays below buflen between
        // calls and the final block is always shorter than buflen.
        if (this.nbuf >= this.buf.length)
            spillBuf(false);
    }

    @Override
    public void close() throws IOException {
        spillBuf(true);
        this.out.flush();
    }
}
