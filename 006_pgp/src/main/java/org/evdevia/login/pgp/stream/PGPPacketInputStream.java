/*
 * Presents one packet body as a bounded stream over the shared input. It joins OpenPGP
 * partial-length chunks and reports -1 once the final chunk is used up. Lengths arrive encoded: a
 * value of -1 or more is a final length, where -1 has no fixed end, and any other negative value
 * is the bitwise complement of a partial chunk length followed by another length tag. It counts
 * consumed bytes, optionally keeps a copy of the leading bytes for dumps, and close checks that
 * the body was read to its end.
 */
package org.evdevia.login.pgp.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.evdevia.login.pgp.DataFrame;
import org.evdevia.login.pgp.PGPPacketHeader;
import org.evdevia.login.pgp.helper.NoMarkInputStream;

/**
 * This class decodes the intersperced length blocks, effectively concaternating
 * the packet body as if it was one contiguous block of data, but signaling the
 * end with an EOF (this is to support tesing for EOF).
 * 
 * Note that the packet header is read outside of this stream, but we require
 * ownership and access to the packet header to correlate the state of the
 * stream.
 */
public class PGPPacketInputStream extends NoMarkInputStream {

	/**
	 * The header of the packet having its body beeing read from this stream or the
	 * signature for which data is being read.
	 */
	private final DataFrame header;

	/** Sum of the sizes of blocks already read. */
	private long previousSize;

	/** The size of the current block, -1 for infinite. */
	private long currentSize;

	/** If set, we read a final length block. */
	private boolean finalBlock;

	/** Bytes of data consumed from the packet body. */
	private long consumed;

	/** Leading bytes of the body recorded for dumping, or null if not recording. */
	private byte[] recorded;

	protected void decodeBlockSize(long blockSize) {
		if (blockSize >= -1L) {
			currentSize = blockSize;
			finalBlock = true;
		} else {
			// XOR with all ones is the bitwise complement; for example, -513 decodes to a
			// non-final chunk of 512 bytes.
			currentSize = 0xffffffffffffffffL ^ blockSize;
			finalBlock = false;
		}
	}

	public PGPPacketInputStream(InputStream in, DataFrame header, int maxRecorded) {
		super(in);
		this.header = header;
		this.consumed = 0;
		long headerSize = header.getSize();
		int recordedSize;
		if (maxRecorded < 0) {
			recordedSize = -1;
		} else if (headerSize < 0 || headerSize >= maxRecorded) {
			recordedSize = maxRecorded;
		} else {
			recordedSize = (int) header.getSize();
		}
		this.previousSize = 0;
		decodeBlockSize(headerSize);
		this.recorded = recordedSize >= 0 ? new byte[recordedSize] : null;
	}

	public PGPPacketInputStream(InputStream in, DataFrame header) {
		this(in, header, -1);
	}

	protected int getRemaining() {
		if (currentSize < 0) {
			return Integer.MAX_VALUE;
		}
		// Bytes left in the current chunk: the total of all chunks so far minus the bytes
		// consumed, capped at Integer.MAX_VALUE.
		long ret = previousSize + currentSize - consumed;
		if (ret > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else {
			return (int) ret;
		}
	}

	/**
	 * Reads the next length tag only if the current chunk is not final. It returns false at a
	 * final chunk or when the next chunk is empty.
	 */
	protected boolean bumpNextBlock() throws IOException {
		if (finalBlock) {
			return false;
		}
		previousSize += currentSize;
		long blockSize = PGPPacketHeader.readLengthTag(in);
		decodeBlockSize(blockSize);
		return currentSize > 0;
	}

	@Override
	public int read() throws IOException {
		if (getRemaining() == 0) {
			if (!bumpNextBlock()) {
				return -1;
			}
		}
		// Hitting the end of the input inside the body raises EOFException rather than returning
		// -1.
		int ret = super.read();
		if (ret >= 0) {
			if (recorded != null && consumed < recorded.length) {
				recorded[(int) consumed] = (byte) ret;
			}
			++consumed;
			return ret;
		} else {
			throw new EOFException("Premature EOF in " + header + " after [" + consumed + "] bytes consumed.");
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int rem = getRemaining();
		if (rem == 0) {
			if (!bumpNextBlock()) {
				return -1;
			}
			rem = getRemaining();
		}
		// Capping the request at the remaining chunk bytes keeps a read from crossing into the
		// next length tag.
		int ret = super.read(b, off, Math.min(len, rem));
		// On a sized chunk, a zero or negative result for a positive len is treated as a truncated
		// body.
		if (len > 0 && ret <= 0 && currentSize >= 0) {
			throw new EOFException("Premature EOF in " + header + " after [" + consumed + "] bytes consumed.");
		}
		if (ret > 0) {
			// Only the part that still fits into the recording buffer is copied.
			if (recorded != null && consumed < recorded.length) {
				int iconsumed = (int) consumed;
				int n = Math.min(recorded.length - iconsumed, ret);
				System.arraycopy(b, off, recorded, iconsumed, n);
			}
			consumed += ret;
		}
		return ret;
	}

	@Override
	public int available() throws IOException {
		// Never reports bytes beyond the current chunk.
		return Math.min(super.available(), getRemaining());
	}

	@Override
	public void close() throws IOException {
		// When a partial chunk has been read exactly to its end, the following tag is read to
		// learn whether more data follows.
		if (!finalBlock && getRemaining() == 0) {
			// Check for final block.
			bumpNextBlock();
		}
		// A sized body fails unless its final chunk was reached and every byte was consumed;
		// bodies of size -1 pass.
		if (currentSize >= 0 && (!finalBlock || consumed < previousSize + currentSize)) {
			throw new EOFException("Partial read of " + header + " with only [" + consumed + "] bytes consumed.");
		}
	}

	@Override
	public long skip(long n) throws IOException {
		// While the recording is incomplete, skipping reads into it instead, returning at most n and
		// its free space; the caller's skip loop then continues.
		if (recorded != null && consumed < recorded.length) {
			int ret = read(recorded, (int) consumed, (int) Math.min(n, recorded.length - consumed));
			return Math.max(ret, 0);
		}
		// Like read, a skip stays inside the current chunk, so length tags are never skipped.
		int rem = getRemaining();
		if (rem == 0) {
			if (!bumpNextBlock()) {
				return 0;
			}
			rem = getRemaining();
		}
		long nskipped = in.skip(Math.min(n, rem));
		consumed += nskipped;
		return nskipped;
	}

	public byte[] getRecorded() {
		if (recorded == null) {
			return null;
		}
		// Returns a trimmed copy when fewer bytes were read than the recording holds, and
		// otherwise the internal array itself.
		if (consumed < recorded.length) {
			return Arrays.copyOf(recorded, (int) consumed);
		}
		return recorded;
	}

	public long getConsumed() {
		return consumed;
	}

	public DataFrame getHeader() {
		return header;
	}

}
