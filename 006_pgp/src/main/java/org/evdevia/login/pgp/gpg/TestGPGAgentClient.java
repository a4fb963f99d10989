/*
 * Exercises GPGAgentClient from the command line against the agent socket named by the first
 * argument. Without a second argument it lists the agent's keys. With a public key file it loads
 * the identity, takes its encryption and signing keys, and runs the test named by the third
 * argument. "decrypt" sends a random or file-supplied session key through the agent, while "sign"
 * has the agent sign a random hash and verifies it locally. The client is opened in
 * try-with-resources, so it is closed when main leaves the block.
 */
package org.evdevia.login.pgp.gpg;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.evdevia.login.pgp.PGPHashAlgorithm;
import org.evdevia.login.pgp.PGPIdentity;
import org.evdevia.login.pgp.PGPKeyFileChecker;
import org.evdevia.login.pgp.PGPKeyVault;
import org.evdevia.login.pgp.PGPPacket;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyEncryptedSessionKey;
import org.evdevia.login.pgp.enc.PGPCryptor;
import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.sign.PGPSigner;
import org.evdevia.login.pgp.stream.PGPFileReader;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.evdevia.login.pgp.sub.PGPSignatureData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestGPGAgentClient {
	private final static Logger log = LoggerFactory.getLogger(TestGPGAgentClient.class);

	public static void main(final String[] args) throws Exception {
		final String sockPath = args[0];
		final Path keyFile = args.length < 2 ? null : Paths.get(args[1]);
		final PGPKeyVault vault = new PGPKeyVault();

		PGPIdentity id = null;
		PGPPublicKey encKey = null;
		PGPPublicKey signKey = null;
		PGPKeyFileChecker keyFileChecker = PGPKeyFileChecker.builder(vault).build();

		if (keyFile != null) {
			try (PGPFileReader reader = PGPFileReader.openPEMOrBinary(keyFile, "PGP PUBLIC KEY BLOCK", vault)) {
				id = keyFileChecker.checkPublicKeyFile(reader);
			}
			encKey = id.getKey(PGPKeyFlags.encryptCommunication);
			signKey = id.getKey(PGPKeyFlags.signature);
			log.info("Using encryption key [{}].", encKey);
			log.info("Using signature key [{}].", signKey);
		}

		try (GPGAgentClient client = new GPGAgentClient(sockPath)) {
			client.connect();

			// Only the key-file branches read args[2], so with a key file the test name must be
			// given.
			if (keyFile == null) {
				log.info("Listing private keys:");
				final List<GPGKeyInfo> keyInfos = client.listKeys();
				for (final GPGKeyInfo keyInfo : keyInfos) {
					log.info("  {}", keyInfo);
				}
			} else if ("decrypt".equals(args[2])) {
				// With no message files, a random 32-byte key is encrypted locally with encKey as
				// an AES-256 session key and then decrypted by the agent; equal bytes show the
				// round trip worked.
				if (args.length == 3) {
					final SecureRandom random = new SecureRandom();

					final byte[] ephemeralKey = new byte[32];
					random.nextBytes(ephemeralKey);

					final PGPEncryptedSessionKeyData data = PGPCryptor.encryptAES256Key(encKey, ephemeralKey, SecureRandom.getInstanceStrong());
					log.info("Decrypting ephemeral key [{}] encrypted as [{}].", HexHelper.formatHex(ephemeralKey), data);

					final byte[] decrypted = client.decryptAESKey(encKey, data);
					if (Arrays.equals(ephemeralKey, decrypted)) {
						log.info("Ephemeral key and decrypted key match.");
					} else {
						log.warn("Ephemeral key and decrypted key differ.");
					}
				} else {
					// Each further argument is a message file. Only session-key packets whose key
					// id matches encKey go to the agent; the others are logged and skipped.
					for (int i = 3; i < args.length; ++i) {
						final Path msgFile = Paths.get(args[i]);
						try (PGPFileReader pckts = PGPFileReader.openPEMOrBinary(msgFile, "PGP MESSAGE", vault)) {
							for (PGPPacket pckt : pckts) {
								if (pckt instanceof PGPPublicKeyEncryptedSessionKey sk) {
									if (sk.getKeyId().equals(encKey.getKeyHash().getKeyId())) {
										log.info("Decrypting session key [{}].", sk);
										final byte[] decrypted = client.decryptAESKey(encKey, sk.getSessionData());
										log.info("Decrypted session key is [{}].", HexHelper.formatHex(decrypted));
									} else {
										log.info("Skipping session key [{}]", sk);
									}
								} else {
									// Any other packet with a body has that body read fully and
									// logged as a hex block.
									if (pckt.isHasBody()) {
										try (final InputStream body = pckts.fetchPacketBody()) {
											final byte[] bodyBytes = body.readAllBytes();
											log.info("Skipping body of packet [{}]{}", pckt, HexHelper.formatHexBlock(bodyBytes));
										}
									}
								}
							}
						}
					}
				}
			} else if ("sign".equals(args[2])) {
				// The name is normalised by dropping dashes and upper-casing, so "sha-256" becomes
				// "SHA256"; it must match a PGPHashAlgorithm constant, or valueOf throws.
				final PGPHashAlgorithm hashAlgorithm = PGPHashAlgorithm.valueOf(args[3].replace("-", "").toUpperCase(Locale.ENGLISH));
				final SecureRandom random = new SecureRandom();

				// The random hash has exactly the algorithm's digest length. The agent signs it
				// and PGPSigner checks the signature against signKey.
				final byte[] ephemeralHash = new byte[hashAlgorithm.getHashLength()];
				random.nextBytes(ephemeralHash);
				log.info("Signing ephemeral [{}] hash [{}].", hashAlgorithm, HexHelper.formatHex(ephemeralHash));
				final PGPSignatureData signatureData = client.signHash(signKey, hashAlgorithm, ephemeralHash);
				log.info("Signature is [{}].", signatureData);
				final boolean ok = PGPSigner.verifyHashSignature(signKey, hashAlgorithm, ephemeralHash, signatureData);
				log.info("signature verifies [{}].", ok);
			} else {
				log.error("Unknown test [{}] specified.", args[2]);
			}
		}
	}
}
