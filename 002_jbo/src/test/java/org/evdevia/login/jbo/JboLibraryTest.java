/*
 * Exercises the library's WebAuthn, COSE and JWT/JWK code end to end, with every input built in
 * this test: P-256, Ed25519 and RSA keys from the JCE, authenticator data and COSE keys written
 * with Jackson's CBOR generator, client data and credential JSON put together as strings, and, for
 * the fido-u2f case, a CA and an attestation certificate made by openssl. The static helpers share
 * one relying party (example.test), one challenge and CREDENTIAL_ID. So authData, clientData and
 * attestation produce data that agree with one another and with the signatures made over them.
 * Three of the four tests follow an accepted case with a tampered or untrusted one that must fail.
 */
package org.evdevia.login.jbo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.KeyOperation;
import org.evdevia.login.jbo.common.KeyType;
import org.evdevia.login.jbo.common.PubKeyInfo;
import org.evdevia.login.jbo.jwt.JWKPubKey;
import org.evdevia.login.jbo.jwt.JWKeyParser;
import org.evdevia.login.jbo.jwt.JWToken;
import org.evdevia.login.jbo.jwt.JWTokenClaims;
import org.evdevia.login.jbo.jwt.JWTokenParser;
import org.evdevia.login.jbo.u2f.AttestationResult;
import org.evdevia.login.jbo.u2f.AttestationType;
import org.evdevia.login.jbo.u2f.AuthenticatorData;
import org.evdevia.login.jbo.u2f.CredentialPublicKey;
import org.evdevia.login.jbo.u2f.PublicKeyCredential;
import org.evdevia.login.jbo.u2f.impl.AssertionValidatorImpl;
import org.evdevia.login.jbo.u2f.impl.AttestationCertValidatorImpl;
import org.evdevia.login.jbo.u2f.impl.AttestationObjectValidatorImpl;
import org.evdevia.login.jbo.u2f.json.CredentialParser;
import org.evdevia.login.jbo.u2f.json.DeviceRegistryParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

/** Drives the library's public calls with keys, certificates and CBOR made here. */
class JboLibraryTest {
	/**
	 * Sixteen bytes used as the attested credential's AAGUID in authData and as the value that the
	 * fido-u2f test's certificate extension and device selector carry. The packed test expects a
	 * display name for it with no registry added.
	 */
	private static final byte[] CHROME_AAGUID = HexFormat.of().parseHex("01020304050607080102030405060708");
	/**
	 * Written with its length into authData and base64url-encoded as the credential JSON id. The
	 * assertion factory looks the credential up by these same ASCII bytes.
	 */
	private static final byte[] CREDENTIAL_ID = "credential-1".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Hashes the parts as one concatenated input, so sha256(a, b) is the digest of a followed by
	 * b. With one part it gives the rpIdHash or the clientDataHash.
	 */
	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	/**
	 * Signs the concatenation of the parts. For SHA256withECDSA the JCE returns a DER-encoded
	 * signature, which is the form the packed and fido-u2f statements carry here.
	 */
	private static byte[] sign(String algorithm, PrivateKey key, byte[]... parts) throws Exception {
		Signature sig = Signature.getInstance(algorithm);
		sig.initSign(key);
		for (byte[] part : parts)
			sig.update(part);
		return sig.sign();
	}

	/**
	 * Base64url with no padding, the form used by the credential JSON fields and the JWT parts.
	 */
	private static String b64(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/**
	 * Turns a coordinate into exactly 32 big-endian bytes, because toByteArray adds a sign byte
	 * when the top bit is set and drops leading zeros. A 33-byte array is copied from offset 1 to
	 * offset 0, all 32 bytes. A 31-byte array is copied from offset 0 to offset 1, which leaves
	 * out[0] zero.
	 */
	private static byte[] unsigned32(BigInteger n) {
		byte[] b = n.toByteArray();
		byte[] out = new byte[32];
		System.arraycopy(b, Math.max(0, b.length - 32), out, Math.max(0, 32 - b.length), Math.min(32, b.length));
		return out;
	}

	/** Authenticator data for example.test; with aaguid, attested credential data with the P-256 key as COSE key. */
	private static byte[] authData(int flags, int signCount, byte[] aaguid, ECPublicKey key) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first 32 bytes are the rpIdHash, the SHA-256 of the relying party id.
		out.write(sha256("example.test".getBytes(StandardCharsets.US_ASCII)));
		// One flag byte. The tests use WebAuthn bits: 0x01 user present, 0x04 user verified, 0x40
		// attested credential data, 0x80 extension data.
		out.write(flags);
		// Four-byte big-endian signature counter with only the low byte set, so a count above 255
		// keeps only its low eight bits.
		out.write(new byte[] { 0, 0, 0, (byte) signCount });
		// A null aaguid gives the bare 37-byte header used for assertions.
		if (aaguid != null) {
			out.write(aaguid);
			// Two-byte big-endian length of the credential id. The high byte is left zero, which
			// holds because the id is 12 bytes.
			out.write(new byte[] { 0, (byte) CREDENTIAL_ID.length });
			out.write(CREDENTIAL_ID);
			// COSE_Key map with integer labels: 1 kty = 2 (EC2), 3 alg = -7 (ES256), -1 crv = 1
			// (P-256), and -2 x and -3 y as 32-byte coordinates. Closing the generator flushes the
			// map into out before toByteArray reads it.
			try (CBORGenerator gen = new CBORFactory().createGenerator(out)) {
				gen.writeStartObject();
				gen.writeFieldId(1);
				gen.writeNumber(2);
				gen.writeFieldId(3);
				gen.writeNumber(-7);
				gen.writeFieldId(-1);
				gen.writeNumber(1);
				gen.writeFieldId(-2);
				gen.writeBinary(unsigned32(key.getW().getAffineX()));
				gen.writeFieldId(-3);
				gen.writeBinary(unsigned32(key.getW().getAffineY()));
				gen.writeEndObject();
			}
		}
		return out.toByteArray();
	}

	/**
	 * Client data JSON with the given type, the base64url challenge and an origin on example.test.
	 * Signatures cover its hash, so the returned bytes must be used unchanged.
	 */
	private static byte[] clientData(String type) {
		return ("{\"type\":\"" + type + "\",\"challenge\":\"" + b64("challenge".getBytes(StandardCharsets.US_ASCII))
				+ "\",\"origin\":\"https://example.test\",\"crossOrigin\":false}").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Puts fmt, attStmt and authData into a CBOR attestation object, base64url-encodes it with the
	 * client data into registration JSON, and parses that JSON. Validation therefore runs on the
	 * library's own parsing.
	 */
	private static PublicKeyCredential attestation(String fmt, Map<String, Object> attStmt, byte[] authData, byte[] clientData) throws Exception {
		Map<String, Object> attestationObject = new LinkedHashMap<>();
		attestationObject.put("fmt", fmt);
		attestationObject.put("attStmt", attStmt);
		attestationObject.put("authData", authData);
		String json = "{\"id\":\"" + b64(CREDENTIAL_ID) + "\",\"type\":\"public-key\",\"response\":{\"clientDataJSON\":\"" + b64(clientData)
				+ "\",\"attestationObject\":\"" + b64(CBORMapper.builder().build().writeValueAsBytes(attestationObject))
				+ "\"},\"clientExtensionResults\":{}}";
		return CredentialParser.parseAttestationCredentials(json);
	}

	/**
	 * A fresh key pair on each call; the foreign assertion signature below relies on a second call
	 * giving a different key.
	 */
	private static KeyPair p256() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		return kpg.generateKeyPair();
	}

	/**
	 * Packed self attestation: attStmt has alg and sig but no x5c, and sig is made with the
	 * credential key itself over authData followed by the client data hash. Flags 0x45 are user
	 * present, user verified and attested credential data.
	 */
	@Test
	void packedSelfAttestationThenAssertionsOfTheCredential() throws Exception {
		KeyPair credential = p256();
		byte[] authData = authData(0x45, 0, CHROME_AAGUID, (ECPublicKey) credential.getPublic());
		byte[] clientData = clientData("webauthn.create");
		byte[] sig = sign("SHA256withECDSA", credential.getPrivate(), authData, sha256(clientData));
		var validator = new AttestationObjectValidatorImpl();
		AttestationResult result = validator.validateAttestation(attestation("packed", Map.of("alg", -7, "sig", sig), authData, clientData));
		assertEquals(AttestationType.SELF, result.getAttestationType());
		assertEquals("Chrome virtual authenticator", result.getDeviceInfo().getDisplayName());
		// The challenge read back is the raw bytes, decoded from the base64url in the JSON.
		assertArrayEquals("challenge".getBytes(StandardCharsets.US_ASCII), CredentialParser.parseClientData(clientData).getChallenge());
		// Flips the low bit of the last signature byte in place. The lambda sees the same array,
		// so the otherwise identical statement must now be rejected.
		sig[sig.length - 1] ^= 1;
		assertThrows(Exception.class, () -> validator.validateAttestation(attestation("packed", Map.of("alg", -7, "sig", sig), authData, clientData)));

		// The registered authenticator data, kept as the credential record for the assertion
		// validator to find.
		AuthenticatorData attested = AuthenticatorData.parse(authData);
		var assertions = new AssertionValidatorImpl();
		// Only the id of CREDENTIAL_ID finds the record; any other id gives null.
		assertions.setAuthenticatorDataFactory(id -> new String(id, StandardCharsets.US_ASCII).equals("credential-1") ? attested : null);
		// Assertion authenticator data: flags 0x05 (user present and verified) and counter 1, with
		// no attested credential data.
		byte[] assertionData = authData(0x05, 1, null, null);
		byte[] getData = clientData("webauthn.get");
		byte[] assertionSig = sign("SHA256withECDSA", credential.getPrivate(), assertionData, sha256(getData));
		// The signature is left as a %s placeholder, so one JSON string serves both the genuine
		// and the foreign signature. Base64url output never contains a % sign.
		String json = "{\"id\":\"" + b64(CREDENTIAL_ID) + "\",\"rawId\":\"" + b64(CREDENTIAL_ID) + "\",\"response\":{\"clientDataJSON\":\"" + b64(getData) + "\",\"authenticatorData\":\""
				+ b64(assertionData) + "\",\"signature\":\"%s\",\"userHandle\":\"" + b64("alice".getBytes(StandardCharsets.UTF_8)) + "\"}}";
		// A valid assertion returns the same record the factory handed back.
		assertEquals(attested, assertions.validateAssertion(CredentialParser.parseAssertionCredentials(String.format(json, b64(assertionSig)))));
		// Made by an unrelated key over the same data, so the key is the only difference.
		byte[] otherSig = sign("SHA256withECDSA", p256().getPrivate(), assertionData, sha256(getData));
		assertThrows(SecurityException.class, () -> assertions.validateAssertion(CredentialParser.parseAssertionCredentials(String.format(json, b64(otherSig)))));

		// Extension data (ED flag, an empty CBOR map) without the AT flag is no attested credential data.
		byte[] withExtensions = Arrays.copyOf(authData(0x85, 2, null, null), 38);
		// The header is 32 + 1 + 4 = 37 bytes, so index 37 is the single byte that Arrays.copyOf
		// appended. Flags 0x85 set ED without AT.
		withExtensions[37] = (byte) 0xA0;
		assertNull(AuthenticatorData.parse(withExtensions).getAttestedCredentialData());
	}

	/**
	 * The X.509 encoding of an Ed25519 public key ends with its 32 raw key bytes, which become the
	 * COSE x value. The labels hold kty = 1 (OKP), alg = -8 (EdDSA) and crv = 6 (Ed25519).
	 */
	@Test
	void ed25519CoseKeyVerifiesItsSignatures() throws Exception {
		KeyPair ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		byte[] encoded = ed.getPublic().getEncoded();
		ByteArrayOutputStream cose = new ByteArrayOutputStream();
		try (CBORGenerator gen = new CBORFactory().createGenerator(cose)) {
			gen.writeStartObject();
			gen.writeFieldId(1);
			gen.writeNumber(1);
			gen.writeFieldId(3);
			gen.writeNumber(-8);
			gen.writeFieldId(-1);
			gen.writeNumber(6);
			gen.writeFieldId(-2);
			gen.writeBinary(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
			gen.writeEndObject();
		}
		// Parses from offset 0 across the whole buffer. The result must give a JCE key that
		// accepts a signature made by the matching private key.
		PubKeyInfo key = CredentialPublicKey.parse(cose.toByteArray(), new ParsePosition(0), cose.size());
		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(key.getPublicKey());
		verifier.update(CREDENTIAL_ID);
		assertTrue(verifier.verify(sign("Ed25519", ed.getPrivate(), CREDENTIAL_ID)));
	}

	/**
	 * fido-u2f attestation with a two-level chain made by openssl. The attestation certificate
	 * carries the AAGUID in an extension, its CA is the registry's trusted certificate, and the
	 * registry's one device is chosen by an x509Extension selector on that same OID. Requires bash
	 * and openssl on the path.
	 */
	@Test
	void fidoU2FAttestationIsTrustedThroughItsDeviceRegistry(@TempDir Path dir) throws Exception {
		// The extension value is DER: 04 10 is an OCTET STRING of 16 bytes, followed by the AAGUID
		// bytes separated by colons.
		String aaguidExt = "1.3.6.1.4.1.45724.1.1.4=DER:04:10:" + HexFormat.ofDelimiter(":").formatHex(CHROME_AAGUID);
		Files.writeString(dir.resolve("ext.cnf"), "[att]\n" + aaguidExt + "\n");
		String script = String.join(" && ", "cd " + dir,
				"openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout ca.key -out ca.pem -days 2 -subj /CN=Token-CA 2>/dev/null",
				"openssl req -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout att.key -out att.csr -subj /CN=Token-Attestation 2>/dev/null",
				"openssl x509 -req -in att.csr -CA ca.pem -CAkey ca.key -set_serial 2 -days 2 -extfile ext.cnf -extensions att -outform DER -out att.der 2>/dev/null",
				"openssl pkcs8 -topk8 -nocrypt -in att.key -outform DER -out att.pk8");
		// A failing openssl step stops the && chain with a nonzero exit status, which fails the
		// test here.
		assertEquals(0, new ProcessBuilder("bash", "-c", script).inheritIO().start().waitFor());
		// The CA PEM is inserted as a JSON string, with writeValueAsString adding the quotes and
		// escaping the newlines. The selector's hex value is the same AAGUID that the extension
		// holds.
		String registry = "{\"identifier\":\"0f9f2d4e-1c6b-4a8e-9b3d-5e7a1c2b3d04\",\"vendorInfo\":{\"name\":\"Token Vendor\"},"
				+ "\"trustedCertificates\":[" + com.fasterxml.jackson.databind.json.JsonMapper.builder().build().writeValueAsString(Files.readString(dir.resolve("ca.pem")))
				+ "],\"devices\":[{\"deviceId\":\"token-1\",\"displayName\":\"Token One\",\"transports\":4,\"selectors\":[{\"type\":\"x509Extension\","
				+ "\"parameters\":{\"key\":\"1.3.6.1.4.1.45724.1.1.4\",\"value\":{\"type\":\"hex\",\"value\":\"" + HexFormat.of().formatHex(CHROME_AAGUID) + "\"}}}]}]}";
		// The registry supplies both the trusted CA and the device whose display name the result
		// must carry.
		var certValidator = new AttestationCertValidatorImpl(false);
		certValidator.addDeviceRegistry(DeviceRegistryParser.parseJson(new ByteArrayInputStream(registry.getBytes(StandardCharsets.UTF_8))));
		var validator = new AttestationObjectValidatorImpl();
		validator.setCertValidator(certValidator);

		ECPublicKey credential = (ECPublicKey) p256().getPublic();
		// Flags 0x41: user present and attested credential data, without user verification.
		byte[] authData = authData(0x41, 0, CHROME_AAGUID, credential);
		byte[] clientData = clientData("webauthn.create");
		PrivateKey attestationKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("att.pk8"))));
		// Uncompressed EC point, 0x04 followed by X and Y, in the form the fido-u2f signature
		// covers.
		byte[] point = new byte[65];
		point[0] = 4;
		System.arraycopy(unsigned32(credential.getW().getAffineX()), 0, point, 1, 32);
		System.arraycopy(unsigned32(credential.getW().getAffineY()), 0, point, 33, 32);
		// The fido-u2f signed data, in order: a zero byte, the rpIdHash, the client data hash, the
		// credential id and the point.
		byte[] sig = sign("SHA256withECDSA", attestationKey, new byte[1], sha256("example.test".getBytes(StandardCharsets.US_ASCII)),
				sha256(clientData), CREDENTIAL_ID, point);
		byte[] cert = Files.readAllBytes(dir.resolve("att.der"));
		AttestationResult result = validator.validateAttestation(attestation("fido-u2f", Map.of("sig", sig, "x5c", List.of(cert)), authData, clientData));
		assertEquals(AttestationType.CERTIFICATE, result.getAttestationType());
		assertEquals("Token One", result.getDeviceInfo().getDisplayName());

		// Same certificate and signature but no registry, so the CA is unknown to this validator
		// and the test expects a SecurityException.
		var untrusting = new AttestationObjectValidatorImpl();
		untrusting.setCertValidator(new AttestationCertValidatorImpl(false));
		assertThrows(SecurityException.class,
				() -> untrusting.validateAttestation(attestation("fido-u2f", Map.of("sig", sig, "x5c", List.of(cert)), authData, clientData)));
	}

	/**
	 * An RSA public key must survive a JWK format and parse round trip. A JWT signed over its
	 * formatted payload must then verify until its claims part is swapped.
	 */
	@Test
	void jwkRoundTripAndJwtSignatureCheck() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair rsa = kpg.generateKeyPair();
		ByteArrayOutputStream jwk = new ByteArrayOutputStream();
		JWKeyParser.formatPubKey(jwk, new JWKPubKey(new PubKeyInfo("key-1", KeyType.RSA, null, Algorithm.RS256,
				new KeyOperation[] { KeyOperation.verify }, rsa.getPublic()), null, null, null, null));
		JWKPubKey parsed = JWKeyParser.parsePubKey(new ByteArrayInputStream(jwk.toByteArray()));
		assertEquals("key-1", parsed.getPubKeyInfo().getKeyId());
		assertArrayEquals(rsa.getPublic().getEncoded(), parsed.getPubKeyInfo().getPublicKey().getEncoded());
		// Rewriting only the alg member shows that "RSA-OAEP" parses to RSAES_OAEP_SHA_1.
		byte[] oaep = jwk.toString(StandardCharsets.UTF_8).replace("\"RS256\"", "\"RSA-OAEP\"").getBytes(StandardCharsets.UTF_8);
		assertEquals(Algorithm.RSAES_OAEP_SHA_1, JWKeyParser.parsePubKey(new ByteArrayInputStream(oaep)).getPubKeyInfo().getAlgorithm());

		// The seventh argument is the expiration read back below, and the map adds a custom claim.
		JWTokenClaims claims = new JWTokenClaims("id-1", "https://issuer.example.test", "alice", List.of("client-1"), 1_700_000_000_000L, null,
				1_900_000_000_000L, Map.of("groups", List.of("admins")));
		// The signature is computed over exactly the bytes formatSignaturePayload returns, using
		// the JCE name that corresponds to RS256.
		byte[] payload = JWTokenParser.formatSignaturePayload(Algorithm.RS256, "key-1", claims);
		String token = JWTokenParser.formatSignedToken(new JWToken(Algorithm.RS256, "key-1", claims, payload,
				sign("SHA256withRSA", rsa.getPrivate(), payload)));
		JWToken read = JWTokenParser.parseJWToken(token);
		assertEquals(List.of("client-1"), read.getClaimSet().getAudience());
		assertEquals(1_900_000_000_000L, read.getClaimSet().getExpiration());
		assertEquals(List.of("admins"), read.getClaimSet().getAdditionalClaim("groups"));
		assertTrue(verify(parsed, read));
		String[] parts = token.split("\\.");
		// Keeps the header and the signature but replaces the claims part, so verify must return
		// false.
		String forged = parts[0] + "." + b64(("{\"sub\":\"mallory\",\"aud\":\"client-1\"}").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
		assertFalse(verify(parsed, JWTokenParser.parseJWToken(forged)));
	}

	/**
	 * Verifies over the token's signature payload bytes, using the JCE algorithm name that the
	 * parsed JWK's key info gives.
	 */
	private static boolean verify(JWKPubKey key, JWToken token) throws Exception {
		Signature sig = Signature.getInstance(key.getPubKeyInfo().getJceAlgorithm());
		sig.initVerify(key.getPubKeyInfo().getPublicKey());
		sig.update(token.getSignaturePayload());
		return sig.verify(token.getSignature());
	}
}
