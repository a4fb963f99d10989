/*
 * End-to-end tests that run Main in a child JVM against keys and messages made by the real gpg and
 * gpg-agent, checking results in both directions. Main reads what gpg writes, and gpg checks what
 * Main writes. One temp directory, set up once, holds GNUPGHOME, the agent socket link, the key
 * directory under a separate user.home, and the plain message, and every test uses them. exitCode
 * holds only the result of the latest pgp call.
 */
package org.evdevia.login.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.evdevia.login.pgp.gpg.GPGAgentClient;
import org.evdevia.login.pgp.sign.PGPSigner;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Main's commands as the README does, on keys and messages made by a real gpg and gpg-agent in
 * a temporary GNUPGHOME, and checks the results with gpg.
 */
class PGPToolTest {
	private static Path dir;
	private static Map<String, String> env;
	private static int exitCode;

	/**
	 * Reads all of stdout, then all of stderr, then waits. It returns both joined with stdout
	 * first and ignores the exit code.
	 */
	private static String run(List<String> command, Map<String, String> extraEnv) throws Exception {
		var pb = new ProcessBuilder(command).redirectErrorStream(false);
		pb.environment().putAll(extraEnv);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out + err;
	}

	private static String gpg(String... args) throws Exception {
		// Batch mode with loopback pinentry and an empty passphrase lets gpg create and use keys
		// without any prompt.
		List<String> command = new ArrayList<>(List.of("gpg", "--batch", "--yes", "--pinentry-mode", "loopback", "--passphrase", ""));
		command.addAll(List.of(args));
		return run(command, env);
	}

	/** Main with the test's keys and agent; stdout only. */
	private static String pgp(String... args) throws Exception {
		// Module path and class path are joined, so the child JVM finds Main whichever way this
		// JVM was started.
		String cp = System.getProperty("jdk.module.path", "") + File.pathSeparator + System.getProperty("java.class.path");
		// user.home points at dir/home, where setup creates .pgp-tools/keys and the default-signer
		// link.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir.resolve("home"), "-cp", cp, "org.evdevia.login.pgp.Main"));
		command.addAll(List.of(args));
		var pb = new ProcessBuilder(command);
		pb.environment().putAll(env);
		// Redirecting to a file truncates it on each start, so pgp.log only ever holds the stderr
		// of the latest call, which the log assertions read.
		pb.redirectError(dir.resolve("pgp.log").toFile());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = p.waitFor();
		return out;
	}

	@BeforeAll
	static void makeKeysAndMessages() throws Exception {
		dir = Files.createTempDirectory(Path.of("/tmp"), "pgp");
		Path home = Files.createDirectories(dir.resolve("gh"));
		home.toFile().setReadable(false, false);
		// Removing read access for everyone and then restoring it for the owner leaves GNUPGHOME
		// readable only by its owner.
		home.toFile().setReadable(true, true);
		env = Map.of("GNUPGHOME", home.toString(), "XDG_RUNTIME_DIR", dir.resolve("run").toString());
		gpg("--quick-gen-key", "Ed Test <ed@example.test>", "ed25519", "sign", "1y");
		// In the colon listing, index 9 of a fpr line is the fingerprint. It names the primary key
		// that the cv25519 encryption subkey is added to next.
		String fpr = gpg("--with-colons", "--list-keys", "ed@example.test").lines().filter(l -> l.startsWith("fpr")).findFirst().get().split(":")[9];
		gpg("--quick-add-key", fpr, "cv25519", "encr", "1y");
		// A second identity with an RSA signing key, used by the RSA verify and explicit-signer
		// tests.
		gpg("--quick-gen-key", "Rsa Test <rsa@example.test>", "rsa2048", "sign", "1y");
		Path keys = Files.createDirectories(dir.resolve("home/.pgp-tools/keys"));
		gpg("--armor", "--output", keys.resolve("ed.asc").toString(), "--export", "ed@example.test");
		gpg("--armor", "--output", keys.resolve("rsa.asc").toString(), "--export", "rsa@example.test");
		// The relative link makes ed.asc the default signer, which is why a plain -s produces a
		// "Good signature from \"Ed Test" in signedFileIsGoodForGpg.
		Files.createSymbolicLink(keys.resolve("default-signer"), Path.of("ed.asc"));
		Files.writeString(dir.resolve("msg.txt"), "hello pgp\n");
		// Starting the agent makes its socket exist before gpgconf reports its path for the link
		// below.
		run(List.of("gpg-connect-agent", "/bye"), env);
		Files.createDirectories(dir.resolve("run/gnupg"));
		// GPGAgentClient is later given this link, run/gnupg/S.gpg-agent, under the
		// XDG_RUNTIME_DIR passed to every process.
		Files.createSymbolicLink(dir.resolve("run/gnupg/S.gpg-agent"), Path.of(run(List.of("gpgconf", "--list-dirs", "agent-socket"), env).trim()));
	}

	@AfterAll
	static void stopAgentAndClean() throws Exception {
		// The agent is stopped before its directory is deleted.
		run(List.of("gpgconf", "--kill", "gpg-agent"), env);
		try (var files = Files.walk(dir)) {
			// Reverse path order deletes children before their directories. The result of delete
			// is ignored.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	private static String file(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void helpListsTheCommands() throws Exception {
		String help = pgp("-h");
		// Either spacing of the option listing is accepted.
		assertTrue(help.contains("-d,--decrypt") || help.contains("-d, --decrypt"), help);
		assertTrue(help.contains("--verify") && help.contains("--sign") && help.contains("--encrypt") && help.contains("--aead"), help);
	}

	@Test
	void verifyPrintsContentOfGoodEdDSAAndRSASignaturesOnly() throws Exception {
		// -z 0 turns off compression, so "hello pgp" appears literally in ed.gpg for the tampering
		// below. The RSA message uses gpg's default compression.
		gpg("-z", "0", "-u", "ed@example.test", "--sign", "-o", file("ed.gpg"), file("msg.txt"));
		gpg("-u", "rsa@example.test", "--sign", "-o", file("rsa.gpg"), file("msg.txt"));
		assertEquals("hello pgp\n", pgp("-v", "-O", file("ed.gpg")));
		assertEquals("hello pgp\n", pgp("-v", "-O", file("rsa.gpg")));
		byte[] bad = Files.readAllBytes(dir.resolve("ed.gpg"));
		// ISO_8859_1 maps each byte to exactly one char, so the string index is also the byte
		// index of the 'h' that becomes 'j'.
		bad[new String(bad, StandardCharsets.ISO_8859_1).indexOf("hello pgp")] = 'j';
		Files.write(dir.resolve("bad.gpg"), bad);
		// A failed signature must print no content at all, and the reason goes to pgp.log.
		assertEquals("", pgp("-v", "-O", file("bad.gpg")));
		assertTrue(Files.readString(dir.resolve("pgp.log")).contains("Error verifying document signature"));
	}

	@Test
	void decryptUsesTheAgentsCurve25519KeyAndChecksTheMdc() throws Exception {
		gpg("-r", "ed@example.test", "--encrypt", "-o", file("enc.gpg"), file("msg.txt"));
		assertEquals("hello pgp\n", pgp("-d", "-O", file("enc.gpg")));
		assertEquals(0, exitCode);
		byte[] bad = Files.readAllBytes(dir.resolve("enc.gpg"));
		// Flips the low bit of the third-last byte. The checks below expect no output, exit code
		// 1, and the checksum error in the log.
		bad[bad.length - 3] ^= 1;
		Files.write(dir.resolve("enc-bad.gpg"), bad);
		assertEquals("", pgp("-d", "-O", file("enc-bad.gpg")));
		assertEquals(1, exitCode);
		assertTrue(Files.readString(dir.resolve("pgp.log")).contains("differs from checksum"));
	}

	@Test
	void signedFileIsGoodForGpg() throws Exception {
		pgp("-s", "-o", file("signed.gpg"), file("msg.txt"));
		String check = gpg("-d", file("signed.gpg"));
		assertTrue(check.contains("hello pgp") && check.contains("Good signature from \"Ed Test"), check);
	}

	@Test
	void encryptedArmoredOcbFileDecryptsWithGpgAndBack() throws Exception {
		// Signs, encrypts, armors, and uses OCB with -c 0 for the named recipient. The result is
		// then checked by gpg and read back by Main.
		pgp("-s", "-e", "-a", "-A", "OCB", "-c", "0", "-r", "Ed Test <ed@example.test>", "-o", file("enc.asc"), file("msg.txt"));
		assertTrue(Files.readString(dir.resolve("enc.asc")).startsWith("-----BEGIN PGP MESSAGE-----"));
		String check = gpg("-d", file("enc.asc"));
		assertTrue(check.contains("hello pgp") && check.contains("Good signature"), check);
		assertEquals("hello pgp\n", pgp("-d", "-O", file("enc.asc")));
	}

	@Test
	void explicitSignerCompressionLevelAndGcm() throws Exception {
		// -S picks the RSA identity over default-signer, and -c 6 sets the compression level.
		pgp("-s", "-S", "Rsa Test <rsa@example.test>", "-c", "6", "-o", file("rsa-signed.gpg"), file("msg.txt"));
		assertTrue(gpg("-d", file("rsa-signed.gpg")).contains("Good signature from \"Rsa Test"));
		// Same round trip with GCM and -c 9, decrypted again by Main.
		pgp("-s", "-e", "-A", "GCM", "-c", "9", "-r", "Ed Test <ed@example.test>", "-o", file("gcm.gpg"), file("msg.txt"));
		assertEquals("hello pgp\n", pgp("-d", "-O", file("gcm.gpg")));
	}

	@Test
	void agentClientListsSignsAndVerifies() throws Exception {
		var vault = new PGPKeyVault();
		// Loads the same key directory Main uses into a vault, then takes the signing-capable key
		// of the Ed identity's latest entry.
		PGPKeyFileChecker.builder(vault).build().parseKeyDirectory(dir.resolve("home/.pgp-tools/keys"));
		PGPPublicKey signKey = vault.getLatest("Ed Test <ed@example.test>").getKey(PGPKeyFlags.signature);
		try (GPGAgentClient client = new GPGAgentClient(dir.resolve("run/gnupg/S.gpg-agent"))) {
			client.connect();
			// Expects 3 keys: the Ed25519 primary, its cv25519 subkey and the RSA key made in
			// setup.
			assertEquals(3, client.listKeys().size());
			byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("x".getBytes(StandardCharsets.UTF_8));
			var signature = client.signHash(signKey, PGPHashAlgorithm.SHA256, hash);
			assertTrue(PGPSigner.verifyHashSignature(signKey, PGPHashAlgorithm.SHA256, hash, signature));
			// One flipped bit in the hash must make verification fail, so the check really covers
			// the hash.
			hash[0] ^= 1;
			assertTrue(!PGPSigner.verifyHashSignature(signKey, PGPHashAlgorithm.SHA256, hash, signature));
		}
	}
}
