/*
 * Command-line front end that fills a key vault from the user's key directory, then decrypts,
 * verifies, signs, encrypts or encrypt-signs each input file or stdin. main parses the options and
 * enforces exactly one mode. It derives output paths with unwrapFilename for decrypt and verify,
 * or wrapFilename for sign and encrypt. It drives a PGPDataCryptor built from the compression and
 * AEAD options. Decrypt and sign each open one GPGAgentClient, connected before the file loop, for
 * private-key work. A null Path stands for stdin as input and for stdout as output.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.evdevia.login.pgp.enc.PGPDataCryptor;
import org.evdevia.login.pgp.enc.PGPSessionKeyDecryptor;
import org.evdevia.login.pgp.gpg.GPGAgentClient;
import org.evdevia.login.pgp.stream.PGPFileReader;
import org.evdevia.login.pgp.stream.PGPPEMOutputStream;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static final Logger log = LoggerFactory.getLogger(Main.class);

	/**
	 * Values of -A that select no AEAD algorithm, matched case-sensitively.
	 */
	private static final Set<String> NULL_OPTS = Set.of("0", "none", "null");

	/**
	 * Increments n at most once per call, when any of opts is present, and returns the running
	 * count. Grouping -s and -e in one call lets them count as a single mode, so -s -e gives 1
	 * while -d -v gives 2.
	 */
	protected static int checkOption(CommandLine cmdLine, AtomicInteger n, String... opts) {
		for (var o : opts)
			if (cmdLine.hasOption(o))
				return n.incrementAndGet();
		return n.get();
	}

	/**
	 * Derives the plaintext output path for decrypt and verify. Null means stdout, chosen by
	 * toStdout or when both the input and outfile are null.
	 */
	protected static Path unwrapFilename(Path p, boolean toStdout, String outfile) throws IOException {
		if (toStdout || p == null && outfile == null)
			return null;
		Path ret;
		if (outfile == null) {
			String fn = p.getFileName().toString();
			// Strips a four-character .asc, .gpg or .pgp suffix, so msg.txt.gpg becomes msg.txt. A
			// bare .gpg name has length 4 and fails the length test, so it becomes .gpg.plain, as
			// any other name gets .plain appended.
			if (fn.length() > 4 && (fn.endsWith(".asc") || fn.endsWith(".gpg") || fn.endsWith(".pgp")))
				ret = p.resolveSibling(fn.substring(0, fn.length() - 4));
			else
				ret = p.resolveSibling(fn + ".plain");
		} else {
			ret = Path.of(outfile);
		}
		// Refuses to overwrite the input. The existence check comes first because Files.isSameFile
		// needs both files to exist when the paths differ.
		if (p != null && Files.exists(ret) && Files.isSameFile(p, ret))
			throw new IllegalArgumentException(
					"Output file [" + ret + "] is the same as the input file [" + p + "].");
		return ret;
	}

	/**
	 * Derives the output path for sign and encrypt by appending .asc when armored, else .pgp, so
	 * report.pdf becomes report.pdf.asc. Null means stdout, as in unwrapFilename.
	 */
	protected static Path wrapFilename(Path p, boolean armor, boolean toStdout, String outfile) throws IOException {
		if (toStdout || p == null && outfile == null)
			return null;
		Path ret;
		if (outfile == null) {
			if (armor)
				ret = p.resolveSibling(p.getFileName() + ".asc");
			else
				ret = p.resolveSibling(p.getFileName() + ".pgp");
		} else {
			ret = Path.of(outfile);
		}
		if (p != null && Files.exists(ret) && Files.isSameFile(p, ret))
			throw new IllegalArgumentException(
					"Output file [" + ret + "] is the same as the input file [" + p + "].");
		return ret;
	}

	/**
	 * Maps each -r value to the latest vault identity usable for encrypting communication. One
	 * unknown recipient fails the whole call instead of yielding a partial list.
	 */
	protected static List<PGPIdentity> resolveRecipients(PGPKeyVault vault, CommandLine cmdLine) {
		String[] recipients = cmdLine.getOptionValues("r");
		if (recipients == null || recipients.length == 0)
			throw new IllegalArgumentException("Option -e given without any recipient specified via -r.");
		List<PGPIdentity> resolved = new ArrayList<>(recipients.length);
		for (var recp : recipients) {
			var identity = vault.getLatestForUsage(recp, PGPKeyFlags.encryptCommunication);
			if (identity == null)
				throw new NoSuchElementException("Cannot find recipient [" + recp + "] in key vault");
			resolved.add(identity);
		}
		return resolved;
	}

	/**
	 * Reads stdin through a binary reader bound to the vault when path is null; otherwise the
	 * cryptor opens the file. contentConsumer receives the literal data and its content stream.
	 */
	protected static List<PGPVerifiedSignature> decrypt(PGPDataCryptor cryptor, Path path, PGPSessionKeyDecryptor decryptor, BiConsumer<PGPLiteralData, InputStream> contentConsumer) throws Exception {
		if (path == null) {
			try (PGPFileReader reader = PGPFileReader.openBinary(System.in, cryptor.getVault())) {
				return cryptor.decrypt(reader, decryptor, contentConsumer);
			}
		}
		return cryptor.decrypt(path, decryptor, contentConsumer);
	}

	/**
	 * Uses the same stdin-or-file dispatch as decrypt, but only checks signatures, so no
	 * session-key decryptor is needed.
	 */
	protected static List<PGPVerifiedSignature> verify(PGPDataCryptor cryptor, Path path, BiConsumer<PGPLiteralData, InputStream> contentConsumer) throws Exception {
		if (path == null) {
			try (PGPFileReader reader = PGPFileReader.openBinary(System.in, cryptor.getVault())) {
				return cryptor.verify(reader, contentConsumer);
			}
		}
		return cryptor.verify(path, contentConsumer);
	}

	/**
	 * Label for log messages: stdin for a null path.
	 */
	protected static String inputString(Path p) {
		return p == null ? "stdin" : "[" + p.toString() + "]";
	}

	protected static InputStream openInput(Path p) throws IOException {
		if (p == null)
			return System.in;
		else
			return Files.newInputStream(p);
	}

	/**
	 * Builds the literal-data header for signing or encrypting, as a stream entry for stdin or
	 * from the file for a path.
	 */
	protected static PGPLiteralData literalData(Path p) throws IOException {
		if (p == null)
			return PGPLiteralData.ofStream();
		else
			return PGPLiteralData.ofFile(p);
	}

	public static void main(String[] args) {
		Options options = new Options();
		options.addOption("a", "armor", false, "Write ASCII-armored PEM files.");
		options.addOption("e", "encrypt", false, "Encrypt the given file.");
		options.addOption("s", "sign", false, "Sign the given file.");
		options.addOption("d", "decrypt", false, "Decrypt the given file.");
		options.addOption("v", "verify", false, "Verify the given file.");
		options.addOption(
				Option.builder().option("r").longOpt("recipient").argName("id").hasArg()
						.desc("Add a recipient for encryption.").get());
		options.addOption(
				Option.builder().option("S").longOpt("signer").argName("id").hasArg()
						.desc("Sign using this key.").get());
		options.addOption(
				Option.builder().option("c").longOpt("compression").argName("level").hasArg()
						.desc("Set compression level. 0 means uncompressed.").get());
		options.addOption(
				Option.builder().option("A").longOpt("aead").argName("aead-algorithm").hasArg()
						.desc("Set AEAD algorithm used for encryption. Default is RFC-4880 integrity protection.")
						.get());
		options.addOption(
				Option.builder().option("O").longOpt("stdout").desc("Write result to stdout, equivalent to -o-.")
						.get());
		options.addOption(
				Option.builder().option("o").longOpt("output").argName("outfile").hasArg()
						.desc("Ouput filename, - means stdout.").get());
		options.addOption("h", "help", false, "Show help.");

		CommandLineParser parser = DefaultParser.builder().get();
		CommandLine cmdLine;
		try {
			// The true flag stops parsing at the first non-option token, so that token and all
			// later ones become input file names.
			cmdLine = parser.parse(options, args, true);
			if (cmdLine.hasOption("h")) {
				HelpFormatter hf = HelpFormatter.builder().setShowSince(false).get();
				hf.printHelp("pgp-tool", "Java-only PGP tool for decryption, verification and encryption.", options,
						null, false);
				return;
			}
			// Counts modes: -d, -v and the combined -s/-e group each add at most one, and exactly
			// one must result.
			AtomicInteger n = new AtomicInteger();
			checkOption(cmdLine, n, "d");
			checkOption(cmdLine, n, "v");
			checkOption(cmdLine, n, "s", "e");
			if (n.get() == 0) {
				log.error(
						"One of the options [-d,-v,-s or -e] must be given constituting the mode of operation.");
				// Exit status 64 marks command-line usage errors; 1 is used when printing help
				// fails.
				System.exit(64);
				return;
			}
			if (n.get() > 1) {
				log.error("Only one mode of operation [-d,-v or [-s,-e]] must be given.");
				System.exit(64);
				return;
			}
		} catch (ParseException e) {
			log.error("Error parsing command line", e);
			System.exit(64);
			return;
		} catch (IOException e) {
			log.error("Error fmormatting help", e);
			System.exit(1);
			return;
		}

		try {
			PGPKeyVault vault = new PGPKeyVault();
			PGPKeyFileChecker keyFileChecker = PGPKeyFileChecker.builder(vault).build();
			// Fills the vault before any operation; the returned identity count is only logged.
			int nids = keyFileChecker.parseUserKeyDirectory();
			log.info("Successfully initialized key vault with [{}] identities.", nids);

			PGPDataCryptor.Builder builder = PGPDataCryptor.builder(vault);
			if (cmdLine.hasOption("c")) {
				int level = Integer.parseInt(cmdLine.getOptionValue("c"));
				// Level 0 turns compression off entirely, and any other value is passed on as a
				// level. A non-numeric value makes parseInt throw, which ends in the catch-all at
				// the bottom.
				if (level == 0)
					builder.compression(PGPCompression.uncompressed);
				else
					builder.compressionLevel(level);
			}
			if (cmdLine.hasOption("A")) {
				String astr = cmdLine.getOptionValue("A");
				// Maps 0, none or null to a null algorithm, which is handed to the builder. Any
				// other value must match a constant name exactly, such as GCM, or valueOf throws
				// IllegalArgumentException.
				PGPAEADAlgorithm aa = NULL_OPTS.contains(astr) ? null : PGPAEADAlgorithm.valueOf(astr);
				builder.aeadAlgorithm(aa);
			}

			List<String> inFilenames = cmdLine.getArgList();
			List<Path> inFiles;
			if (inFilenames.size() == 0) {
				log.info("No input file given, reading from stdin.");
				// A single null entry makes each loop below run once, on stdin.
				inFiles = Collections.singletonList(null);
			} else {
				inFiles = inFilenames.stream().map(name -> Path.of(name)).collect(Collectors.toList());
			}
			// -O wins over -o, and -o - is treated the same as -O. After this block outfile is
			// non-null only for a real file name.
			boolean toStdout = cmdLine.hasOption("O");
			String outfile;
			if (toStdout)
				outfile = null;
			else if (cmdLine.hasOption("o")) {
				outfile = cmdLine.getOptionValue("o");
				if ("-".equals(outfile)) {
					toStdout = true;
					outfile = null;
				}
			} else
				outfile = null;
			// One explicit output file cannot hold several results, so that is an error. With
			// stdout the results are written one after another and only a warning is logged.
			if (inFiles.size() > 1) {
				if (toStdout)
					log.warn("Stdout specified, but more than one input file given.");
				else if (outfile != null)
					throw new IllegalArgumentException(
							"Output filename specified, but more than one input file given.");
			}

			PGPDataCryptor cryptor = builder.build();
			if (cmdLine.hasOption("d")) {
				// One agent connection, opened before the loop and closed after it, serves as the
				// session-key decryptor for every input.
				try (GPGAgentClient client = GPGAgentClient.getDefault()) {
					client.connect();
					for (var inFn : inFiles) {
						var outFn = unwrapFilename(inFn, toStdout, outfile);
						if (outFn == null) {
							log.info("Decrypting {} to stdout.", inputString(inFn));
							// The consumer cannot throw checked exceptions, so write failures are
							// wrapped in UncheckedIOException and propagate out of decrypt.
							decrypt(cryptor, inFn, client, (ld, content) -> {
								try {
									content.transferTo(System.out);
								} catch (IOException ex) {
									throw new UncheckedIOException("Error writing decrypted file to stdout",
											ex);
								}
							});
						} else {
							log.info("Decrypting {} to [{}].", inputString(inFn), outFn);
							decrypt(cryptor, inFn, client, (ld, content) -> {
								// Files.newOutputStream creates the output file, or truncates it
								// if it exists.
								try (OutputStream out = Files.newOutputStream(outFn)) {
									content.transferTo(out);
								} catch (IOException ex) {
									throw new UncheckedIOException(
											"Error saving decrypted file [" + outFn + "]", ex);
								}
							});
						}
					}
				}
			}

			if (cmdLine.hasOption("v")) {
				for (var inFn : inFiles) {
					var outFn = unwrapFilename(inFn, toStdout, outfile);
					if (outFn == null) {
						log.info("Verifying {} to stdout.", inputString(inFn));
						verify(cryptor, inFn, (ld, content) -> {
							try {
								content.transferTo(System.out);
							} catch (IOException ex) {
								throw new UncheckedIOException("Error writing verified file to stdout", ex);
							}
						});
					} else {
						log.info("Verifying {} to [{}].", inputString(inFn), outFn);
						verify(cryptor, inFn, (ld, content) -> {
							try (OutputStream out = Files.newOutputStream(outFn)) {
								content.transferTo(out);
							} catch (IOException ex) {
								throw new UncheckedIOException(
										"Error saving verified file [" + outFn + "]", ex);
							}
						});
					}
				}
			}

			// This branch also covers encrypt-and-sign, since the mode check lets -s and -e appear
			// together. -e alone falls through to the else-if branch below.
			if (cmdLine.hasOption("s")) {
				try (GPGAgentClient client = GPGAgentClient.getDefault()) {
					client.connect();
					boolean armor = cmdLine.hasOption("a");
					List<PGPIdentity> recipients;
					if (cmdLine.hasOption("e")) {
						recipients = resolveRecipients(vault, cmdLine);
						log.info("Encrypting for {}.", recipients);
					} else
						recipients = null;
					PGPIdentity signer;
					// An explicit -S resolves to the latest signature-capable identity for that
					// id; otherwise the vault's default signer is used. Either way, a missing
					// signer aborts before any input is read.
					if (cmdLine.hasOption("S")) {
						String s = cmdLine.getOptionValue("S");
						signer = vault.getLatestForUsage(s, PGPKeyFlags.signature);
						if (signer == null)
							throw new NoSuchElementException("Cannot find signer [" + s + "] in key vault.");
					} else {
						signer = vault.getDefaultForUsage(PGPKeyFlags.signature);
						if (signer == null)
							throw new NoSuchElementException("Cannot find default signer in key vault.");
					}
					for (var inPath : inFiles) {
						var ld = literalData(inPath);
						var outFn = wrapFilename(inPath, armor, toStdout, outfile);
						String mode = recipients == null ? "Signing" : "Encrypt-signing";
						if (outFn == null) {
							log.info("{} {} to stdout.", mode, inputString(inPath));
							try (InputStream is = openInput(inPath)) {
								if (armor) {
									// Armored output wraps the sink in a PEM stream labelled PGP
									// MESSAGE. Its own try closes it before the underlying stream.
									try (PGPPEMOutputStream pos = new PGPPEMOutputStream(System.out,
											"PGP MESSAGE")) {
										if (recipients == null)
											cryptor.sign(pos, ld, is, signer, client);
										else
											cryptor.encryptAndSign(pos, ld, is, recipients, signer,
													client);
									}
								} else {
									if (recipients == null)
										cryptor.sign(System.out, ld, is, signer, client);
									else
										cryptor.encryptAndSign(System.out, ld, is, recipients, signer,
												client);
								}
							}
						} else {
							log.info("{} {} to [{}].", mode, inputString(inPath), outFn);
							try (InputStream is = openInput(inPath)) {
								// The resources close in reverse order: the armor stream, then the
								// file, then the input.
								try (OutputStream os = Files.newOutputStream(outFn)) {
									if (armor) {
										try (PGPPEMOutputStream pos = new PGPPEMOutputStream(os,
												"PGP MESSAGE")) {
											if (recipients == null)
												cryptor.sign(pos, ld, is, signer, client);
											else
												cryptor.encryptAndSign(pos, ld, is, recipients, signer,
														client);
										}
									} else {
										if (recipients == null)
											cryptor.sign(os, ld, is, signer, client);
										else
											cryptor.encryptAndSign(os, ld, is, recipients, signer, client);
									}
								}
							}
						}
					}
				}
			} else if (cmdLine.hasOption("e")) {
				// Encryption alone uses only the recipients' identities, so no agent client is
				// opened here.
				boolean armor = cmdLine.hasOption("a");
				List<PGPIdentity> recipients = resolveRecipients(vault, cmdLine);
				log.info("Encrypting for {}.", recipients);
				for (var inPath : inFiles) {
					var outFn = wrapFilename(inPath, armor, toStdout, outfile);
					var ld = literalData(inPath);
					if (outFn == null) {
						log.info("Encrypting {} to stdout.", inputString(inPath));
						try (InputStream is = openInput(inPath)) {
							if (armor) {
								try (PGPPEMOutputStream pos = new PGPPEMOutputStream(System.out,
										"PGP MESSAGE")) {
									cryptor.encrypt(pos, ld, is, recipients);
								}
							} else
								cryptor.encrypt(System.out, ld, is, recipients);
						}
					} else {
						log.info("Encrypting {} to [{}].", inputString(inPath), outFn);
						try (InputStream is = openInput(inPath)) {
							try (OutputStream os = Files.newOutputStream(outFn)) {
								if (armor) {
									try (PGPPEMOutputStream pos = new PGPPEMOutputStream(os,
											"PGP MESSAGE")) {
										cryptor.encrypt(pos, ld, is, recipients);
									}
								} else
									cryptor.encrypt(os, ld, is, recipients);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures after option parsing, such as an unknown recipient or signer, a bad option
			// value or an I/O error, are logged here, and main exits with status 1.
			log.error("Caught exception in main", e);
			System.exit(1);
		}
	}
}
