/*
 * Runs the OTP checker against a local validation server stub that knows one client and one token.
 * OTPs are built here the way a token builds them, so genuine, replayed and foreign OTPs can all
 * be tried. Each test gets a fresh server on a free port.
 */
package org.evdevia.login.yubikey;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.yubikey.YubiKeyValidationServer;

class YubiKeyOtpCheckerImplTest {
	private static final String PUBLIC_ID = "cccccccccccb";
	private static final String AES_KEY = "009e604a6e419cd6a010ed980eea3d8a";
	private static final String PRIVATE_ID = "a1a2a3a4a5a6";

	private YubiKeyValidationServer server;
	private YubiKeyOtpCheckerImpl checker;

	@BeforeEach
	void start() throws Exception {
		var settings = new Properties();
		// Client 1 matches the requestor id the checker sends. The token entry gives the server
		// the AES key and the private id for PUBLIC_ID.
		settings.setProperty("client.1", "c2VjcmV0");
		settings.setProperty("token." + PUBLIC_ID, AES_KEY + ":" + PRIVATE_ID);
		server = new YubiKeyValidationServer(0, settings);
		checker = new YubiKeyOtpCheckerImpl();
		checker.setYubikeyVerifyLocation("http://localhost:" + server.getPort() + "/wsapi/2.0/verify");
		checker.setYubikeyRequestorId("1");
		checker.setConnectTimeout(5000);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/** A token's OTP: its private id, counters and CRC, AES-encrypted and in modhex after its public id. */
	private static String otp(String aesKey, int counter) throws Exception {
		byte[] plain = new byte[16];
		System.arraycopy(HexFormat.of().parseHex(PRIVATE_ID), 0, plain, 0, 6);
		// Only the low counter byte is set; the other bytes up to index 13 stay zero.
		plain[6] = (byte) counter;
		// CRC-16 with the reflected polynomial 0x8408 and start value 0xffff over bytes 0 to 13.
		// Its complement is stored low byte first in bytes 14 and 15.
		int crc = 0xffff;
		for (int i = 0; i < 14; i++) {
			crc ^= plain[i] & 0xff;
			for (int b = 0; b < 8; b++)
				crc = (crc & 1) != 0 ? crc >> 1 ^ 0x8408 : crc >> 1;
		}
		plain[14] = (byte) ~crc;
		plain[15] = (byte) (~crc >> 8);
		// ECB without padding fits because the plaintext is exactly one 16-byte block.
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(aesKey), "AES"));
		StringBuilder otp = new StringBuilder(PUBLIC_ID);
		// Each hex digit indexes the 16-letter alphabet, so 0 becomes c and f becomes v. The 32
		// digits follow the 12-character public id, for 44 characters in all.
		for (char c : HexFormat.of().formatHex(aes.doFinal(plain)).toCharArray())
			otp.append("cbdefghijklnrtuv".charAt(Character.digit(c, 16)));
		return otp.toString();
	}

	@Test
	void aFreshOtpOfAKnownTokenPassesOnce() throws Exception {
		String otp = otp(AES_KEY, 1);
		// The second use of the same OTP must fail as a replay.
		assertTrue(checker.checkOTP(otp, new String[] { PUBLIC_ID }));
		assertFalse(checker.checkOTP(otp, new String[] { PUBLIC_ID }));
	}

	@Test
	void otpsOfOtherTokensOrKeysAreRefused() throws Exception {
		assertFalse(checker.checkOTP(otp(AES_KEY, 2), new String[] { "cccccccccccd" }));
		assertFalse(checker.checkOTP(otp("ffeeddccbbaa99887766554433221100", 3), new String[] { PUBLIC_ID }));
		assertFalse(checker.checkOTP("short", new String[] { PUBLIC_ID }));
	}
}
