/*
 * Exercises the lower framing layers in memory: chunked AEAD streams and ciphers, the sizes the
 * AEAD packet derives from its fields, the version 5 signature hash trailer, ASCII armor, and
 * partial-body packet streams. Each test builds its input bytes directly and checks exact output
 * or an expected exception, using no files or external tools.
 */
package org.evdevia.login.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.evdevia.login.pgp.helper.GCMAEADCipher;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.OCBAEADCipher;
import org.evdevia.login.pgp.helper.PGPAEADInputStream;
import org.evdevia.login.pgp.helper.PGPAEADOutputStream;
import org.evdevia.login.pgp.stream.PGPPEMInputStream;
import org.evdevia.login.pgp.stream.PGPPacketInputStream;
import org.junit.jupiter.api.Test;

/** The framing that encryption, armor and packet reading rest on. */
class PGPStreamsTest {
	/**
	 * A 16-byte AES key shared by the AEAD and GCM tests.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");

	@Test
	void aeadChunksOfEveryLengthReadBackAndASecondCloseAddsNothing() throws Exception {
		byte[] aad = { (byte) 0xd4, 1, 9, 2, 0 };
		// Lengths 0 through 200 cover empty input and several multiples of the 64 passed to both
		// streams, such as 64 and 128, plus every length in between.
		for (int length = 0; length <= 200; length++) {
			byte[] plain = new byte[length];
			Arrays.fill(plain, (byte) 'x');
			ByteArrayOutputStream sealed = new ByteArrayOutputStream();
			try (var out = new PGPAEADOutputStream(sealed, new OCBAEADCipher(), KEY, new byte[15], aad, 64)) {
				out.write(plain);
				// The explicit close followed by the try-with-resources close closes the stream
				// twice. The exact readback below shows the second close appended nothing.
				out.close();
			}
			// The reader gets 15 where the writer got a 15-byte nonce array, plus the same aad and
			// 64; both sides must agree on these values to read the data back.
			var in = new PGPAEADInputStream(new ByteArrayInputStream(sealed.toByteArray()), new OCBAEADCipher(), KEY, 15, aad, 64);
			assertArrayEquals(plain, in.readAllBytes(), "length " + length);
		}
	}

	@Test
	void aeadPacketSizesItsChunksAndNoncesByItsFields() {
		var packet = new PGPAEADEncryptedDataPacket();
		packet.setAeadAlgorithm(PGPAEADAlgorithm.GCM);
		// Choosing GCM alone fixes the nonce length at 12.
		assertEquals(12, packet.getNonceLength());
		packet.setChunkBits(25);
		// With chunk bits set to 25, getChunkSize must throw ArithmeticException.
		assertThrows(ArithmeticException.class, packet::getChunkSize);
	}

	@Test
	void gcmCipherResetDecryptsAgain() throws Exception {
		var spec = new GCMParameterSpec(128, new byte[12]);
		Cipher enc = Cipher.getInstance("AES/GCM/NoPadding");
		enc.init(Cipher.ENCRYPT_MODE, KEY, spec);
		byte[] sealed = enc.doFinal("data".getBytes(StandardCharsets.US_ASCII));
		var gcm = new GCMAEADCipher();
		gcm.init(Cipher.DECRYPT_MODE, KEY, spec);
		// Only the first 10 bytes are fed in, leaving the cipher mid-message. reset must drop that
		// state for the full decrypt below to succeed.
		gcm.processBytes(sealed, 0, 10, new byte[20], 0);
		gcm.reset();
		byte[] out = new byte[20];
		int n = gcm.processBytes(sealed, 0, sealed.length, out, 0);
		// doFinal adds any remaining plaintext after the tag check, so n totals the 4 bytes of
		// "data" out of 20 sealed bytes.
		n += gcm.doFinal(out, n);
		assertEquals("data", new String(out, 0, n, StandardCharsets.US_ASCII));
	}

	@Test
	void version5SignatureHashEndsWithItsVersionAndAnEightByteLength() throws Exception {
		var signature = new PGPSignature();
		signature.setVersion(5);
		signature.setSignatureType(PGPSignatureType.positiveUserIDCertification);
		signature.setPublicKeyType(PGPPublicKeyType.RSA);
		signature.setHashAlgorithm(PGPHashAlgorithm.SHA256);
		signature.setHashedSubpackets(List.of());
		var hashed = new ByteArrayOutputStream();
		signature.writeHash(hashed);
		// The six octets before the 05 FF trailer (version, type, the two algorithms, and an empty
		// two-octet subpacket length) produce the final eight-octet length of 6.
		assertEquals("05130108000005FF0000000000000006", HexHelper.formatHex(hashed.toByteArray()));
	}

	@Test
	void armorFillingTheReadBufferExactlyIsRead() throws Exception {
		StringBuilder armor = new StringBuilder("-----BEGIN PGP MESSAGE-----\n\naGVsbG8g\n=AAAA\n-----END PGP MESSAGE-----\n");
		// Appending one newline at a time stops at exactly 16384 characters, and so 16384 ASCII
		// bytes.
		while (armor.length() < 16384)
			armor.append('\n');
		var pem = new PGPPEMInputStream(new ByteArrayInputStream(armor.toString().getBytes(StandardCharsets.US_ASCII)), "PGP MESSAGE");
		assertEquals("hello ", new String(pem.openBase64Decoded().readAllBytes(), StandardCharsets.US_ASCII));
	}

	/** A body of a 512-byte partial chunk of 'a' and a final 10-byte chunk of 'b'. */
	private static PGPPacketInputStream partialBody(int maxRecorded) {
		byte[] body = new byte[523];
		Arrays.fill(body, 0, 512, (byte) 'a');
		// Octet 512 is the one-octet length 10 of the final chunk. Its 10 bytes follow, for 523
		// bytes in all.
		body[512] = 10;
		Arrays.fill(body, 513, 523, (byte) 'b');
		DataFrame frame = new DataFrame() {
			public long getSize() {
				// ~512L, which is -513, is how this frame gives the 512-byte first partial chunk
				// described above.
				return ~512L;
			}

			public String getDescription() {
				return "partial body";
			}
		};
		return new PGPPacketInputStream(new ByteArrayInputStream(body), frame, maxRecorded);
	}

	@Test
	void skipStaysInsideTheBodysChunksAndTheRequest() throws Exception {
		// Runs the same reads with maxRecorded -1 and with 1000, which is larger than the 522
		// content bytes.
		for (int maxRecorded : new int[] { -1, 1000 }) {
			try (var in = partialBody(maxRecorded)) {
				assertEquals(5, in.skip(5));
				// 5 plus 510 skips 515 content bytes, which is 512 'a's and 3 'b's. The skip
				// crosses the length octet into the final chunk, leaving 7 'b's.
				in.skipNBytes(510);
				assertEquals("bbbbbbb", new String(in.readAllBytes(), StandardCharsets.US_ASCII), "recording " + maxRecorded);
			}
		}
	}

	@Test
	void hexOfNoBytesIsNull() {
		// formatHex gives the text "null", so toString on a PGPCommonSubpacket whose body was
		// never read prints null instead of throwing.
		assertEquals("null", HexHelper.formatHex(null));
	}
}
