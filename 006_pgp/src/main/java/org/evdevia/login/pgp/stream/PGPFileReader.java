/*
 * Reads a sequence of OpenPGP packets from either raw binary or ASCII-armored input and hands them
 * out through one shared iterator. The static factories choose the input path. Binary input is
 * read directly. Armored input goes through a PEM-stripping stream and then a base64 decoder with
 * a running CRC24, and the PEM stream is kept as the source of the expected checksum. For each
 * packet the iterator reads a header, builds a packet through the factory and lets it parse
 * itself; a packet with a trailing body leaves its body stream open until the caller claims it
 * with fetchPacketBody. Closing compares the computed CRC24 with the armor checksum and then
 * closes the underlying stream.
 */
package org.evdevia.login.pgp.stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.evdevia.login.pgp.HasCRC24;
import org.evdevia.login.pgp.PGPKeyRegistry;
import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPacketFactory;
import org.evdevia.login.pgp.PGPPacketHeader;
import org.evdevia.login.pgp.helper.CRC24InputStream;
import org.evdevia.login.pgp.helper.HexHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to read a sequence of PGP packets from binary or PEM source.
 */
public class PGPFileReader implements Iterable<PGPPacket>, AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(PGPFileReader.class);

	/** Stream of binary OpenPGP data. */
	private final InputStream is;

	/** CRC24 checksum expected after reading {@link #is}. */
	private final HasCRC24 crc24Expected;

	/** The PGP key registry to assist with decrypting secret keys. */
	private final PGPKeyRegistry registry;

	/** Iterator over the packets. */
	private final PacketIterator packetIterator;

	protected PGPFileReader(InputStream is, HasCRC24 crc24Expected, PGPKeyRegistry registry) {
		this.is = is;
		this.crc24Expected = crc24Expected;
		this.registry = registry;
		this.packetIterator = new PacketIterator();
	}

	/**
	 * No expected checksum is passed, so close only logs a warning if the given stream is itself a
	 * CRC24InputStream, and otherwise performs no CRC check.
	 */
	public static PGPFileReader openBinary(InputStream is, PGPKeyRegistry registry) {
		return new PGPFileReader(is, null, registry);
	}

	public static PGPFileReader openPEM(InputStream is, String pemType, PGPKeyRegistry registry) throws IOException {
		// The PEM stream is used twice: as the text source beneath the base64 decoder, and as the
		// HasCRC24 that supplies the checksum parsed from the armor, which close compares with the
		// CRC computed over the decoded bytes.
		var pis = new PGPPEMInputStream(is, pemType);
		var bis = pis.openBase64Decoded();
		return new PGPFileReader(bis, pis, registry);
	}

	public static PGPFileReader openPEM(Path file, String pemType, PGPKeyRegistry registry) throws IOException {
		// The file stream opened here becomes the reader's stream, so it is closed by the reader's
		// close.
		return openPEM(Files.newInputStream(file, StandardOpenOption.READ), pemType, registry);
	}

	/**
	 * Try to decide whether we are dealing with PEM (PGP armored) or plain binary
	 * PGP data.
	 * 
	 * @param is       Input stream to read from, must support mark/reset.
	 * @param pemType  Type of PEM file we expect.
	 * @param registry Key registry to use for decoding PGP data.
	 * @return A file reader.
	 * @throws IOException Upon errors reading the stream; the stream is closed
	 *                     in that case.
	 */
	public static PGPFileReader openPEMOrBinary(InputStream is, String pemType, PGPKeyRegistry registry)
			throws IOException {
		// mark(1), read and reset peek at one byte without consuming it, which needs mark support;
		// the Path overload provides it by buffering. An empty stream yields -1, takes the armored
		// path and then fails its header check on the first read.
		int probe;
		try {
			is.mark(1);
			probe = is.read();
			is.reset();
		} catch (Throwable e) {
			// The stream is closed when the peek fails, and any failure while closing is attached
			// as suppressed so the original error propagates.
			try {
				is.close();
			} catch (IOException ioe) {
				e.addSuppressed(ioe);
			}
			throw e;
		}
		// Armored text starts with '-' or other ASCII, which is always below 128.
		if (probe > 127) {
			/*
			 * Binary PGP starts with a packet tag byte, which always has the high bit set
			 * (thus >= 128).
			 */
			return openBinary(is, registry);
		} else {
			return openPEM(is, pemType, registry);
		}
	}

	public static PGPFileReader openPEMOrBinary(Path file, String pemType, PGPKeyRegistry registry) throws IOException {
		var fis = Files.newInputStream(file, StandardOpenOption.READ);
		// BufferedInputStream supports the mark and reset that the peek needs.
		var is = new BufferedInputStream(fis);
		return openPEMOrBinary(is, pemType, registry);
	}

	/**
	 * Calls must alternate: hasNext does the actual reading and parks the packet in the field
	 * packet until next hands it out.
	 */
	protected class PacketIterator implements Iterator<PGPPacket> {

		/** Packet read, but not yet returned. */
		private PGPPacket packet;

		/** Stream over the body of {@link #packet}, if any. */
		private PGPPacketInputStream packetInputStream;

		/**
		 * This method loops till it gets a packet (that was actually read and valid) or
		 * the end of stream. Unknown packet types are skipped with a warning.
		 */
		@Override
		public boolean hasNext() {
			// The parked packet must be taken by next before more is read.
			if (packet != null) {
				throw new IllegalStateException("'hasNext' called without calling 'next' in between.");
			}
			// A body stream that is still open must be claimed first, because its bytes come
			// before the next header in the shared stream.
			if (packetInputStream != null) {
				throw new IllegalStateException(
						"'hasNext' called without consuming body of packet [" + packetInputStream.getHeader() + "].");
			}

			try {
				PGPPacket packet;
				PGPPacketInputStream pis;
				do {
					// A null header means the input ended cleanly between packets.
					PGPPacketHeader header = PGPPacketHeader.read(is);
					if (header == null) {
						return false;
					}
					packet = PGPPacketFactory.newPacket(header.getType());
					// With debug logging on, the body stream records up to 256 leading bytes for
					// the trace dump; -1 turns recording off.
					pis = new PGPPacketInputStream(is, header, log.isDebugEnabled() ? 256 : -1);
					try {
						if (packet != null) {
							if (log.isDebugEnabled()) {
								log.debug("Reading packet {}", header);
							}
							packet.read(pis, registry);
							if (log.isDebugEnabled()) {
								log.debug("Successfully read packet {}", packet);
							}
						} else {
							log.warn("Skipping unknown packet {}.", header);
							// Skips until skip returns 0, asking for everything left each round.
							// For example, with a size of 100 and a first skip of 64, the next
							// request is 36; a header of unknown size asks for Long.MAX_VALUE each
							// time.
							long nskipped = 0;
							for (long nn = 0; (nn = pis.skip(header.getSize() < 0 ? Long.MAX_VALUE
									: (header.getSize() - nskipped))) > 0; nskipped += nn) {
							}
						}
						if (log.isTraceEnabled()) {
							byte[] recorded = pis.getRecorded();
							String s = HexHelper.formatHexBlock(recorded);
							// A recording shorter than the consumed count means the body was
							// longer than the recording limit, so only a prefix is dumped.
							if (recorded.length < pis.getConsumed()) {
								log.trace("partial packet dump{}\n... (total {} bytes)", s, pis.getConsumed());
							} else {
								log.trace("full packet dump{}", s);
							}
						}
						// Closing here checks that the whole body was consumed. Packets with a
						// body keep the stream open for fetchPacketBody.
						if (packet == null || !packet.isHasBody()) {
							pis.close();
							pis = null;
						}
					} catch (Throwable e) {
						// The body stream is closed on any failure, and close errors are
						// suppressed so that the original exception is the one thrown.
						if (pis != null) {
							try {
								pis.close();
							} catch (Throwable supp) {
								e.addSuppressed(supp);
							}
						}
						throw e;
					}

					/* Skipped packet type, loop again. */
				} while (packet == null);
				this.packet = packet;
				this.packetInputStream = pis;
			} catch (IOException e) {
				// Wrapped because Iterator.hasNext cannot throw checked exceptions.
				throw new UncheckedIOException("Error reading PGP packet", e);
			}

			// This is true whenever this point is reached, since the loop exits only with a
			// non-null packet.
			return this.packet != null;
		}

		@Override
		public PGPPacket next() {
			// next may be called without a prior hasNext and then reads by itself. The finally
			// clears the field so each packet is returned once and hasNext may run again.
			if (packet == null && !hasNext()) {
				throw new NoSuchElementException("'next' called after end of file.");
			}
			try {
				return packet;
			} finally {
				packet = null;
			}
		}

		/**
		 * Releases an unclaimed body stream. A close failure is logged rather than thrown, and the
		 * field then stays set.
		 */
		protected void close() {
			if (packetInputStream != null) {
				try {
					packetInputStream.close();
					packetInputStream = null;
				} catch (IOException e) {
					log.error("Error closing stream of packet [{}] with unconsumed body", packetInputStream.getHeader(),
							e);
				}
			}
		}

	}

	@Override
	public Iterator<PGPPacket> iterator() {
		// Every call returns the same iterator, so a second loop continues from the current
		// position instead of starting over.
		return packetIterator;
	}

	/**
	 * @return The {@link InputStream} of the body of the last {@link PGPPacket}
	 *         returned.
	 */
	public InputStream fetchPacketBody() {
		// Hands the body stream over once and clears the field so hasNext stops rejecting the
		// call. The caller must read the body to its end before the next hasNext, because the next
		// header follows it.
		try {
			return packetIterator.packetInputStream;
		} finally {
			packetIterator.packetInputStream = null;
		}
	}

	@Override
	public void close() throws Exception {
		// Any unclaimed body stream is closed before the checksum check.
		packetIterator.close();
		try {
			// For armored input, asking the PEM stream for its checksum may consume the rest of
			// the armor, and it throws if data remains before the checksum line.
			if (is instanceof CRC24InputStream) {
				var crc24Is = (CRC24InputStream) is;
				if (crc24Expected == null) {
					log.warn("No expected CRC24 checksum configured for PEM body.");
				} else {
					int crc24exp = crc24Expected.getCRC24();
					int crc24 = crc24Is.getCRC24();
					if (log.isDebugEnabled()) {
						log.debug(String.format(Locale.ENGLISH, "Checking calculated CRC24 checksum [%06X].", crc24));
					}
					if (crc24exp != crc24) {
						throw new PGPPEMException(String
								.format(Locale.ENGLISH, "Invalid CRC24 checksum (expected %06X, calculated [%06X]).",
										Integer.valueOf(crc24exp), Integer.valueOf(crc24)));
					}
				}
			}
		} finally {
			// The underlying stream is closed even when the checksum check throws.
			is.close();
		}
	}

}
