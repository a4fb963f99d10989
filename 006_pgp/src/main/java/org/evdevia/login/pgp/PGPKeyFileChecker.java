/*
 * Verifies public key files and registers the resulting identities in a shared PGPKeyVault.
 * checkPublicKeyFile walks the packet sequence and checks the user ID certification and every
 * subkey binding signature against the primary key through the two verify helpers. It then builds
 * a PGPIdentity from the certification's subpackets and only after that adds the identity and its
 * subkeys to the vault. parseKeyFile and the parseKeyDirectory methods open files as packet
 * readers bound to the same vault and feed them to checkPublicKeyFile; instances come only from
 * the Builder.
 */
package org.evdevia.login.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.stream.PGPFileReader;
import org.evdevia.login.pgp.sub.PGPIssuerFingerprintSubpacket;
import org.evdevia.login.pgp.sub.PGPIssuerSubpacket;
import org.evdevia.login.pgp.sub.PGPKeyExpirationSubpacket;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.evdevia.login.pgp.sub.PGPKeyFlagsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredAEADAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredCompressionAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredHashAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPPreferredSymmetricAlgorithmsSubpacket;
import org.evdevia.login.pgp.sub.PGPSubpacketType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGPKeyFileChecker {
	private static final Logger log = LoggerFactory.getLogger(PGPKeyFileChecker.class);

	/**
	 * Shared target of every successful check; it is also handed to each file reader.
	 */
	private final PGPKeyVault vault;

	private PGPKeyFileChecker(Builder builder) {
		this.vault = builder.vault;
	}

	public PGPKeyVault getVault() {
		return vault;
	}

	protected static void verifyUserIDCertificationSignature(PGPUserIDPacket userID, PGPSignature signature, PGPPublicKey signer) throws Exception {
		// The key ID comes from the unhashed subpackets, which the signature does not cover; a
		// signature without one is rejected.
		final PGPIssuerSubpacket issuer = (PGPIssuerSubpacket) signature.getUnhashedByType(PGPSubpacketType.issuer);
		if (issuer == null)
			throw new IllegalArgumentException("UserID certification signature contains no issuer.");
		if (!signer.getKeyHash().getKeyId().equals(issuer.getKeyId()))
			throw new IllegalArgumentException("UserID certification signature issuer [" + issuer.getKeyId() + "] differs from primary key ID [" + signer.getKeyHash().getKeyId() + "]");
		if (log.isDebugEnabled())
			log.debug("Checking UserID [" + userID.getUserID() + "] certification using key [" + issuer.getKeyId() + "]...");
		final PGPIssuerFingerprintSubpacket issuerFp = (PGPIssuerFingerprintSubpacket) signature.getHashedByType(PGPSubpacketType.issuerFingerprint);
		// The fingerprint check is optional: a signature without this hashed subpacket passes on
		// the key ID match alone.
		if (issuerFp != null && !issuerFp.getKeyHash().equals(signer.getKeyHash()))
			throw new IllegalArgumentException("UserID certification signature issuer hash [" + issuerFp.getKeyHash() + "] differs from primary key hash [" + signer.getKeyHash() + "]");
		// Signed data is the signer key, then the user ID, then the signature, each as written by
		// its writeHash; changing this order makes every valid signature fail to verify.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		signer.writeHash(bos);
		userID.writeHash(bos);
		signature.writeHash(bos);
		final byte[] payload = bos.toByteArray();
		if (log.isDebugEnabled())
			log.debug("Checking userID certification using payload{}", HexHelper.formatHexBlock(payload));
		// verifyContent hands a digest to this callback, which feeds it the whole prebuilt payload
		// at once; a false result becomes a SignatureException, while issuer mismatches raise
		// IllegalArgumentException.
		final boolean ok = signature.verifyContent(signer, dgst -> dgst.digest(payload));
		if (ok)
			log.info("User ID [{}] signature on key [{}] verified OK", userID.getUserID(), issuer.getKeyId());
		else
			throw new SignatureException("User ID [" + userID.getUserID() + "] signature on key [" + issuer.getKeyId() + "] could not be verified.");
	}

	/**
	 * Same checks as the user ID case, but the signed data puts the subkey between the primary key
	 * and the signature.
	 */
	protected static void verifySubkeyBindingSignature(PGPPublicSubkey subkey, PGPSignature signature, PGPPublicKey signer) throws Exception {
		final PGPIssuerSubpacket issuer = (PGPIssuerSubpacket) signature.getUnhashedByType(PGPSubpacketType.issuer);
		if (issuer == null)
			throw new IllegalArgumentException("Subkey binding signature contains no issuer.");
		if (!signer.getKeyHash().getKeyId().equals(issuer.getKeyId()))
			throw new IllegalArgumentException("Subkey binding signature issuer [" + issuer.getKeyId() + "] differs from primary key ID [" + signer.getKeyHash().getKeyId() + "]");
		if (log.isDebugEnabled())
			log.debug("Checking subkey [" + subkey.getKeyHash().getKeyId() + "] binding signature using key [" + issuer.getKeyId() + "]...");
		final PGPIssuerFingerprintSubpacket issuerFp = (PGPIssuerFingerprintSubpacket) signature.getHashedByType(PGPSubpacketType.issuerFingerprint);
		if (issuerFp != null && !issuerFp.getKeyHash().equals(signer.getKeyHash()))
			throw new IllegalArgumentException("Subkey binding signature issuer hash [" + issuerFp.getKeyHash() + "] differs from primary key hash [" + signer.getKeyHash() + "]");
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		signer.writeHash(bos);
		subkey.writeHash(bos);
		signature.writeHash(bos);
		final byte[] payload = bos.toByteArray();
		if (log.isDebugEnabled())
			log.debug("Checking userID certification using payload{}", HexHelper.formatHexBlock(payload));
		final boolean ok = signature.verifyContent(signer, dgst -> dgst.digest(payload));
		log.info("Subkey [" + subkey.getKeyHash().getKeyId() + "] verified [{}]", ok);
		if (!ok)
			throw new SignatureException("Subkey binding signature could not be verified.");
	}

	/**
	 * A public key file must start with:
	 * <ul>
	 * <li>One public-key packet</li>
	 * <li>One user ID packet</li>
	 * <li>One signature packet that is a certification of that user ID on that
	 * public key packet.</li>
	 * </ul>
	 * Additional signature packets are skipped. It may then have zero or more
	 * pairs of:
	 * <ul>
	 * <li>A public subkey</li>
	 * <li>A subkey binding signature for that subkey.</li>
	 * </ul>
	 * The resulting identity and its subkeys are added to the vault.
	 * 
	 * @param packets the packets
	 * @param defaultUsages the default usages to register the identity for
	 * @return the verified identity
	 * @throws Exception if the packets are malformed or a signature fails
	 */
	public PGPIdentity checkPublicKeyFile(Iterable<PGPPacket> packets, PGPKeyFlags... defaultUsages) throws Exception {
		// Each it.next() below assumes a packet is present; per the Iterator contract, a file with
		// fewer than three packets ends in NoSuchElementException.
		final Iterator<PGPPacket> it = packets.iterator();
		final PGPPacket primaryKeyPacket = it.next();
		if (!(primaryKeyPacket instanceof PGPPublicKey))
			throw new IllegalArgumentException("First packet is not a public key packet.");
		final PGPPublicKey primaryKey = (PGPPublicKey) primaryKeyPacket;
		final PGPPacket userIDPacket = it.next();
		if (!(userIDPacket instanceof PGPUserIDPacket))
			throw new IllegalArgumentException("Public key packet not followed by a UserID packet.");
		final PGPUserIDPacket userID = (PGPUserIDPacket) userIDPacket;
		final PGPPacket userIDCertificationPacket = it.next();
		if (!(userIDCertificationPacket instanceof PGPSignature))
			throw new IllegalArgumentException("UserID packet not followed by a signature packet.");
		final PGPSignature userIDCertification = (PGPSignature) userIDCertificationPacket;
		// Only a positive certification is accepted, and other types are rejected before any
		// signature check.
		if (userIDCertification.getSignatureType() != PGPSignatureType.positiveUserIDCertification)
			throw new IllegalArgumentException("UserID certification signature is of wrong type [" + userIDCertification.getSignatureType() + "] (must be positiveUserIDCertification).");
		verifyUserIDCertificationSignature(userID, userIDCertification, primaryKey);
		// Key flags and the preferences below are read from the hashed area of the certification
		// that was just verified; missing preference subpackets become null lists.
		final PGPKeyFlagsSubpacket primaryFlags = (PGPKeyFlagsSubpacket) userIDCertification.getHashedByType(PGPSubpacketType.keyFlags);
		if (log.isDebugEnabled())
			log.debug("Primary key [{}] has flags {}.", primaryKey.getKeyHash(), primaryFlags.getFlags());
		final PGPPreferredHashAlgorithmsSubpacket preferredHashAlgorithmsPacket = (PGPPreferredHashAlgorithmsSubpacket) userIDCertification.getHashedByType(PGPSubpacketType.preferredHashAlgorithms);
		final List<PGPHashAlgorithm> preferredHashAlgorithms = preferredHashAlgorithmsPacket == null ? null : preferredHashAlgorithmsPacket.getAlgorithms();
		final PGPPreferredSymmetricAlgorithmsSubpacket preferredSymmetricAlgorithmsPacket = (PGPPreferredSymmetricAlgorithmsSubpacket) userIDCertification.getHashedByType(PGPSubpacketType.preferredSymmetricAlgorithms);
		final List<PGPSecretKeyType> preferredSymmetricAlgorithms = preferredSymmetricAlgorithmsPacket == null ? null : preferredSymmetricAlgorithmsPacket.getAlgorithms();
		final PGPPreferredAEADAlgorithmsSubpacket preferredAEADAlgorithmsPacket = (PGPPreferredAEADAlgorithmsSubpacket) userIDCertification.getHashedByType(PGPSubpacketType.preferredAEADAlgorithms);
		final List<PGPAEADAlgorithm> preferredAEADAlgorithms = preferredAEADAlgorithmsPacket == null ? null : preferredAEADAlgorithmsPacket.getAlgorithms();
		final PGPPreferredCompressionAlgorithmsSubpacket preferredCompressionAlgorithmsPacket = (PGPPreferredCompressionAlgorithmsSubpacket) userIDCertification.getHashedByType(PGPSubpacketType.preferredCompressionAlgorithms);
		final List<PGPCompression> preferredCompressionAlgorithms = preferredCompressionAlgorithmsPacket == null ? null : preferredCompressionAlgorithmsPacket.getAlgorithms();
		final PGPKeyExpirationSubpacket expirationPacket = (PGPKeyExpirationSubpacket) userIDCertification.getHashedByType(PGPSubpacketType.keyExpirationTime);
		final Instant expiry;
		if (expirationPacket == null) {
			// No expiry given, default to 5 years
			log.warn("Key [{}] for userID [{}] contains no expiry, defaulting to 5 years.", primaryKey.getKeyHash().getKeyId(), userID.getUserID());
			// 1827 days is 5 × 365 plus 2 leap days, counted from the key's creation time.
			expiry = primaryKey.getCreated().plus(1827L, ChronoUnit.DAYS);
		} else {
			// The expiration subpacket gives a duration relative to key creation, not an absolute
			// time.
			expiry = primaryKey.getCreated().plus(expirationPacket.getDuration());
		}
		final PGPIdentity ret = new PGPIdentity(userID.getUserID(), primaryKey, expiry, primaryFlags.getFlags(), preferredHashAlgorithms, preferredSymmetricAlgorithms, preferredAEADAlgorithms, preferredCompressionAlgorithms);
		// The loop stops at the first packet that is not a signature and leaves it in next for the
		// subkey loop; next stays null when no packet follows the certification.
		PGPPacket next = null;
		while (it.hasNext()) {
			next = it.next();
			if (!(next instanceof PGPSignature))
				break;
			final PGPSignature sig = (PGPSignature) next;
			final PGPIssuerSubpacket iss = (PGPIssuerSubpacket) sig.getUnhashedByType(PGPSubpacketType.issuer);
			final PGPKeyId issuer = iss == null ? null : iss.getKeyId();
			// At debug level the whole packet is logged; otherwise only its signature type is
			// logged, at warn level.
			if (log.isDebugEnabled())
				log.debug("Not evaluating additional signature [{}] issued by [{}]", next, issuer);
			else
				log.warn("Not evaluating additional signature [{}] issued by [{}]", sig.getSignatureType(), issuer);
		}
		final List<PGPVerifiedSubkey> subKeys = new ArrayList<>();
		// Remaining packets must come in subkey and binding pairs; a subkey as the last packet
		// makes it.next() fail.
		while (next != null) {
			if (!(next instanceof PGPPublicSubkey))
				throw new IllegalArgumentException("Public key and User ID not followed by a Subkey packet.");
			final PGPPublicSubkey subkey = (PGPPublicSubkey) next;
			next = it.next();
			if (!(next instanceof PGPSignature))
				throw new IllegalArgumentException("Subkey packet not followed by a signature packet.");
			final PGPSignature subkeyBinding = (PGPSignature) next;
			if (subkeyBinding.getSignatureType() != PGPSignatureType.subkeyBinding)
				throw new IllegalArgumentException("Subkey binding signature is of wrong type [" + subkeyBinding.getSignatureType() + "] (must be subkeyBinding).");
			// Binding signatures are verified with the primary key, not with the subkey they bind.
			verifySubkeyBindingSignature(subkey, subkeyBinding, primaryKey);
			final PGPKeyFlagsSubpacket subFlags = (PGPKeyFlagsSubpacket) subkeyBinding.getHashedByType(PGPSubpacketType.keyFlags);
			if (log.isDebugEnabled())
				log.debug("Adding subkey [{}] for flags {}.", subkey.getKeyHash(), subFlags.getFlags());
			// addSubkey records the subkey on the identity; the vault is not touched until every
			// pair has passed.
			subKeys.add(ret.addSubkey(subkey, subFlags.getFlags()));
			next = it.hasNext() ? it.next() : null;
		}
		switch (subKeys.size()) {
		case 0:
			log.info("No subkeys have been found.");
			break;
		case 1:
			log.info("Successfully verified [{}] subkey.", subKeys.size());
			break;
		default:
			log.info("Successfully verified [{}] subkeys.", subKeys.size());
			break;
		}
		// Reached only when all checks passed, so a failing file adds nothing to the vault through
		// this method.
		vault.addIdentity(ret, defaultUsages);
		for (PGPVerifiedSubkey subKey : subKeys)
			vault.addSubkey(subKey);
		return ret;
	}

	public PGPIdentity parseKeyFile(Path keyFile, PGPKeyFlags... defaultUsages) throws Exception {
		log.info("Reading PGP key file [{}].", keyFile);
		// Accepts armored text with this block label or binary packets; try-with-resources closes
		// the reader even when a check throws.
		try (final PGPFileReader reader = PGPFileReader.openPEMOrBinary(keyFile, "PGP PUBLIC KEY BLOCK", vault)) {
			return checkPublicKeyFile(reader, defaultUsages);
		}
	}

	protected int parseKeyDirectory(Path directory, Path defaultSigner) throws IOException {
		// An AtomicInteger because the lambda below cannot assign a local counter.
		AtomicInteger nIdentities = new AtomicInteger();
		log.info("Reading keys from directory [{}].", directory);
		if (log.isDebugEnabled())
			log.debug("defaultSigner = [{}]", defaultSigner);
		// Only names ending in .asc are read, and each is opened as armored text only, unlike in
		// parseKeyFile.
		try (final DirectoryStream<Path> files = Files.newDirectoryStream(directory, p -> p.getFileName().toString().endsWith(".asc"))) {
			files.forEach(p -> {
				log.info("Reading PGP key file [{}].", p);
				try (final PGPFileReader reader = PGPFileReader.openPEM(p, "PGP PUBLIC KEY BLOCK", vault)) {
					// defaultSigner is a one-element relative path, so it equals the file name
					// only when the link target names this file, e.g. target alice.asc matches
					// directory/alice.asc.
					if (p.getFileName().equals(defaultSigner)) {
						// The default signer is registered for signature use, while every other
						// file gets no default usages.
						checkPublicKeyFile(reader, PGPKeyFlags.signature);
						log.info("Stored PGP key file [{}] as default signer.", p);
					} else {
						checkPublicKeyFile(reader);
						log.info("Stored PGP key file [{}] for signature verification.", p);
					}
					nIdentities.incrementAndGet();
				} catch (Exception e) {
					log.warn("Error reading PGP key file [{}]", p, e);
				}
			});
		}
		// Number of files that registered an identity, not the number of subkeys.
		return nIdentities.get();
	}
	
	public int parseKeyDirectory(Path directory) throws IOException {
		// A symbolic link with this name marks which key file is registered for signature use by
		// default.
		final Path defSigner = directory.resolve("default-signer");
		Path defaultSigner = null;
		if (Files.isSymbolicLink(defSigner)) {
			final Path target = Files.readSymbolicLink(defSigner);
			// Targets with a directory part or an absolute path are ignored, e.g. ../other.asc
			// leaves no default signer; a regular file with this name is ignored too.
			if (!target.isAbsolute() && target.getNameCount() == 1)
				defaultSigner = target;
		}
		return  parseKeyDirectory(directory, defaultSigner);
	}
	
	public int parseUserKeyDirectory() throws IOException {
		// Reads keys from .pgp-tools/keys under the user's home directory, where a default-signer
		// link also applies.
		final Path home = Path.of(System.getProperty("user.home"));
		final Path keysDir = home.resolve(".pgp-tools").resolve("keys");
		return parseKeyDirectory(keysDir);
	}

	/**
	 * Only holds the vault; build creates the checker through the private constructor.
	 */
	public static final class Builder {
		private final PGPKeyVault vault;

		public Builder(PGPKeyVault vault) {
			super();
			this.vault = vault;
		}

		public PGPKeyFileChecker build() {
			return new PGPKeyFileChecker(this);
		}
	}

	public static Builder builder(PGPKeyVault vault) {
		return new Builder(vault);
	}
}
