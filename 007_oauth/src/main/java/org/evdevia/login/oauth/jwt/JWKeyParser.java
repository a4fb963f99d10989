/*
 * Converts JSON Web Keys between JSON text and JWKPubKey objects with two Gson type adapters: one
 * for a single key object, one for a key set object whose "keys" member holds an array of keys.
 * Reading first collects every member. It then builds an RSA or EC public key through the JCA and
 * turns "alg" or the curve into a JCA signature algorithm name. It checks any X.509 chain and
 * thumbprints against the key, and derives key operations from "use" when "key_ops" is absent.
 * Writing reverses these mappings, and the four static methods wrap a stream in UTF-8 and close it
 * when done.
 */
package org.evdevia.login.oauth.jwt;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWKeyParser {
	private static final Logger log = LoggerFactory.getLogger(JWKeyParser.class);

	/**
	 * Translates a JWK "crv" value into the JCA standard curve name that ECGenParameterSpec
	 * accepts; a curve outside these three keys makes read fail.
	 */
	private static final Map<String,String> ECC_CURVE_NAMES;
	static {
		ECC_CURVE_NAMES = new HashMap<>();
		ECC_CURVE_NAMES.put("P-256", "secp256r1");
		ECC_CURVE_NAMES.put("P-384", "secp384r1");
		ECC_CURVE_NAMES.put("P-521", "secp521r1");

	}
	/**
	 * Inverse of the map above, used by write to turn the curve name taken from the key's
	 * parameters back into a "crv" value.
	 */
	private static final Map<String,String> JWK_CURVE_NAMES;
	static {
		JWK_CURVE_NAMES = new HashMap<>();
		JWK_CURVE_NAMES.put("secp256r1","P-256");
		JWK_CURVE_NAMES.put("secp384r1","P-384");
		JWK_CURVE_NAMES.put("secp521r1","P-521");

	}
	/**
	 * Maps a JWK "alg" to a JCA signature algorithm. The null key, which HashMap allows, makes an
	 * RSA key with no "alg" default to SHA256withRSA, while any unlisted value such as "ES256" is
	 * rejected.
	 */
	private static final Map<String,String> RSA_ALGORITHM_NAMES;
	static {
		RSA_ALGORITHM_NAMES = new HashMap<>();
		RSA_ALGORITHM_NAMES.put(null, "SHA256withRSA");
		RSA_ALGORITHM_NAMES.put("RS256", "SHA256withRSA");
		RSA_ALGORITHM_NAMES.put("RS384", "SHA384withRSA");
		RSA_ALGORITHM_NAMES.put("RS512", "SHA512withRSA");
		RSA_ALGORITHM_NAMES.put("PS256", "SHA256withRSAandMGF1");
		RSA_ALGORITHM_NAMES.put("PS384", "SHA384withRSAandMGF1"); 
		RSA_ALGORITHM_NAMES.put("PS512", "SHA512withRSAandMGF1");
	}
	/**
	 * Keyed by both "alg" values and curve names so that read can fall back to the curve: no "alg"
	 * with crv "P-384" gives SHA384withECDSA.
	 */
	private static final Map<String,String> ECC_ALGORITHM_NAMES;
	static {
		ECC_ALGORITHM_NAMES = new HashMap<>();
		ECC_ALGORITHM_NAMES.put("ES256", "SHA256withECDSA");
		ECC_ALGORITHM_NAMES.put("ES384", "SHA384withECDSA");
		ECC_ALGORITHM_NAMES.put("ES512", "SHA512withECDSA");
		ECC_ALGORITHM_NAMES.put("P-256", "SHA256withECDSA");
		ECC_ALGORITHM_NAMES.put("P-384", "SHA384withECDSA");
		ECC_ALGORITHM_NAMES.put("P-521", "SHA512withECDSA");
	}
	/**
	 * Reads and writes one JWK object; it holds no fields, so one instance can be used for many
	 * keys.
	 */
	private static class JWKPubKeyAdapter extends TypeAdapter<JWKPubKey> {

		@Override
		public JWKPubKey read(JsonReader reader) throws IOException {
			// Each member is first stored in a local, in whatever order it appears, because the
			// checks below need key type, key material and certificates together; a repeated
			// member overwrites the earlier value.
			reader.beginObject();
			String keyId = null;
			String keyType = null;
			String rawAlgorithm = null;
			String usage = null;
			JWKeyOp[] keyOperations = null;
			String certificateUrl = null;
			Certificate[] certificateChain = null;
			byte[] certificateThumbprint = null;
			byte[] certificateThumbprintSha256 = null;
			String curve = null;
			BigInteger x = null;
			BigInteger y = null;
			BigInteger modulus = null;
			BigInteger exponent = null;
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if ("kid".equals(name)) {
					keyId = reader.nextString();
				} else if ("kty".equals(name)) {
					keyType = reader.nextString();
				} else if ("alg".equals(name)) {
					rawAlgorithm = reader.nextString();
				} else if ("use".equals(name)) {
					usage = reader.nextString();
				} else if ("crv".equals(name)) {
					curve = reader.nextString();
				} else if ("x5u".equals(name)) {
					certificateUrl = reader.nextString();
				} else if ("key_ops".equals(name)) {
					final ArrayList<JWKeyOp> key_ops = new ArrayList<JWKeyOp>();
					reader.beginArray();
					while (reader.hasNext()) {
						// Enum valueOf needs an exact, case-sensitive match with a JWKeyOp
						// constant and throws IllegalArgumentException for any other name.
						key_ops.add(JWKeyOp.valueOf(reader.nextString()));
					}
					reader.endArray();
					keyOperations = key_ops.toArray(new JWKeyOp[key_ops.size()]);
				} else if ("x5c".equals(name)) {
					final ArrayList<Certificate> certs = new ArrayList<Certificate>();
					try {
						// Each entry is decoded with Helpers.parseBase64 and parsed as an X.509
						// certificate; order is kept, and the checks below treat index 0 as the
						// certificate belonging to this key.
						final CertificateFactory cf = CertificateFactory.getInstance("X.509");
						reader.beginArray();
						while (reader.hasNext()) {
							final byte[] encoded = Helpers.parseBase64(reader.nextString());
							Certificate cert = cf.generateCertificate(new ByteArrayInputStream(encoded));
							certs.add(cert);
						}
						reader.endArray();
					} catch(CertificateException e) {
						throw new IllegalArgumentException("Unable to parse x5c certificate chain", e);
					}
					certificateChain = certs.toArray(new Certificate[certs.size()]);
				} else if ("x5t".equals(name)) {
					final byte[] sha1Thumb = Helpers.parseBase64(reader.nextString());
					// A SHA-1 digest is 20 bytes, so any other decoded length is rejected before
					// the value is compared with the chain.
					if (sha1Thumb.length != 20)
						throw new IllegalArgumentException("x5t SHA1 certificate thumbprint has length [" + sha1Thumb.length + "], which is not 20.");
					certificateThumbprint = sha1Thumb;
				} else if ("x5t#S256".equals(name)) {
					final byte[] sha256Thumb = Helpers.parseBase64(reader.nextString());
					// A SHA-256 digest is 32 bytes.
					if (sha256Thumb.length != 32)
						throw new IllegalArgumentException("x5t#S256 SHA256 certificate thumbprint has length [" + sha256Thumb.length + "], which is not 32.");
					certificateThumbprintSha256 = sha256Thumb;
				} else if ("e".equals(name)) {
					exponent = Helpers.parsePositiveBigInt(reader.nextString());
				} else if ("n".equals(name)) {
					modulus = Helpers.parsePositiveBigInt(reader.nextString());
				} else if ("x".equals(name)) {
					x = Helpers.parsePositiveBigInt(reader.nextString());
				} else if ("y".equals(name)) {
					y = Helpers.parsePositiveBigInt(reader.nextString());
				} else {
					// Unknown members are logged and skipped rather than rejected, so a key with
					// extra members still parses.
					JWKeyParser.log.warn("Invalid attribute [{}] in JSON Web Key.", name);
					reader.skipValue();
				}
			}
			reader.endObject();

			final String algorithm;
			final PublicKey pubKey;
			// The key object is built before "alg" is checked, so a bad modulus or exponent is
			// reported ahead of a bad algorithm.
			if ("RSA".equals(keyType)) {
				if (exponent == null || modulus == null)
					throw new IllegalArgumentException("Public RSA JSON Web Key with missing modulus or exponent.");
				try {
					KeyFactory kf = KeyFactory.getInstance("RSA");
					RSAPublicKeySpec rpks = new RSAPublicKeySpec(modulus, exponent);
					pubKey = kf.generatePublic(rpks);
				} catch(NoSuchAlgorithmException | InvalidKeySpecException e) {
					throw new IllegalArgumentException("Public RSA JSON Web Key could not be instantiated.", e);
				}
				// Example: "RS384" gives SHA384withRSA, and a missing "alg" gives SHA256withRSA
				// through the null key.
				algorithm = RSA_ALGORITHM_NAMES.get(rawAlgorithm);
				if (algorithm == null)
					throw new IllegalArgumentException("Public RSA JSON Web Key with invalid algorithm [" + rawAlgorithm + "].");
			} else if ("EC".equals(keyType)) {
				if (x == null || y == null)
					throw new IllegalArgumentException("EC JSON Web Key with missing x or y base.");
				// An unlisted or missing "crv" fails here, after the x and y check.
				final String stdCurv = ECC_CURVE_NAMES.get(curve);
				if (stdCurv == null)
					throw new IllegalArgumentException("RSA JSON Web Key with invalid curve name [" + curve + "]");
				try {
					// The named curve's domain parameters come from AlgorithmParameters and are
					// then joined with the point (x, y) to form the key spec.
					final AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
					ap.init(new ECGenParameterSpec(stdCurv));
					ECParameterSpec ecps = ap.getParameterSpec(ECParameterSpec.class);
					ECPoint w = new ECPoint(x, y);
					ECPublicKeySpec ecpks = new ECPublicKeySpec(w, ecps);
					KeyFactory kf = KeyFactory.getInstance("EC");
					pubKey = kf.generatePublic(ecpks);
				} catch(Exception e) {
					throw new IllegalArgumentException("Public EC JSON Web Key could not be instantiated.", e);
				}
				// without an explicit "alg", the algorithm is derived from the curve
				algorithm = ECC_ALGORITHM_NAMES.get(rawAlgorithm == null ? curve : rawAlgorithm);
				// On failure the message shows the raw "alg", which is null when the curve
				// fallback was used.
				if (algorithm == null)
					throw new IllegalArgumentException("Public EC JSON Web Key with invalid algorithm [" + rawAlgorithm + "].");
			} else {
				throw new IllegalArgumentException("Invalid JSON Web Key type [" + keyType + "].");
			}
			// An empty x5c array is refused here because the checks below read
			// certificateChain[0].
			if (certificateChain != null && certificateChain.length == 0)
				throw new IllegalArgumentException("Public JSON Web Key has an empty X.509 certificate chain.");

			// x5t rules: if absent and a chain is present, it is computed from the first
			// certificate. If present with a chain, it must match that certificate. If present
			// with only x5u, it is kept unchecked. If present with neither, the key is refused.
			if (certificateThumbprint == null) {
				if (certificateChain != null) {
					certificateThumbprint = Helpers.getSha1Fingerprint(certificateChain[0]);
				}
			} else {
				if (certificateChain == null && certificateUrl == null)
					throw new IllegalArgumentException("Public JSON Web Key has an empty X.509 certificate chain but a given thumbprint.");
				else if (certificateChain != null) {
					final byte[] check = Helpers.getSha1Fingerprint(certificateChain[0]);
					if (!Arrays.equals(certificateThumbprint, check)) {
						throw new IllegalArgumentException("Public JSON Web Key has a X.509 certificate and a differing x5t thumbprint.");
					}
				}
			}

			// Same rules as for x5t, applied to the SHA-256 thumbprint.
			if (certificateThumbprintSha256 == null) {
				if (certificateChain != null) {
					certificateThumbprintSha256 = Helpers.getSha256Fingerprint(certificateChain[0]);
				}
			} else {
				if (certificateChain == null && certificateUrl == null)
					throw new IllegalArgumentException("Public JSON Web Key has an empty X.509 certificate chain but a given SHA-256 thumbprint.");
				else if (certificateChain != null) {
					final byte[] check = Helpers.getSha256Fingerprint(certificateChain[0]);
					if (!Arrays.equals(certificateThumbprintSha256, check)) {
						throw new IllegalArgumentException("Public JSON Web Key has a X.509 certificate and a differing x5t#S256 thumbprint.");
					}
				}
			}

			// Without key_ops, operations come from "use": "enc" gives encrypt and wrapKey, "sig"
			// or no "use" gives verify, and anything else is refused; with key_ops present, "use"
			// is only logged.
			if (keyOperations == null) {
				if ("enc".equals(usage)) {
					keyOperations = new JWKeyOp[] {JWKeyOp.encrypt, JWKeyOp.wrapKey};
				} else if (usage == null || "sig".equals(usage)) {
					keyOperations = new JWKeyOp[] {JWKeyOp.verify};
				} else {
					throw new IllegalArgumentException("JSON Web Key has invalid key usage [" + usage + "]");
				}
			} else if (usage != null) {
				JWKeyParser.log.warn("JSON Web Key has key usage [" + usage + "] will be ignored because of the presence of key_ops.");
			}

			// The first certificate must carry the same public key as the one built from n/e or
			// x/y, as judged by Helpers.pubKeysAreEqual.
			if (certificateChain != null) {
				final PublicKey check = certificateChain[0].getPublicKey();
				if (!Helpers.pubKeysAreEqual(pubKey, check))
					throw new IllegalArgumentException("Public JSON Web Key has a X.509 certificate with a non-matching public key.");
			}

			// The algorithm passed here is the JCA name, such as SHA256withRSA, not the JWK "alg"
			// string.
			return new JWKPubKey(keyId, keyType, algorithm, keyOperations, certificateUrl, certificateChain, certificateThumbprint, certificateThumbprintSha256, pubKey);

		}

		@Override
		public void write(JsonWriter writer, JWKPubKey pubKey) throws IOException {
			writer.beginObject();
			writer.name("kid");
			writer.value(pubKey.getKeyId());
			writer.name("kty");
			writer.value(pubKey.getKeyType());
			// "use" is derived from key operations: verify makes it "sig", else encrypt or wrapKey
			// makes it "enc", else "sig". For example, [encrypt] writes "enc", [verify, encrypt]
			// writes "sig", and no key_ops writes "sig".
			boolean mayVerify = false;
			boolean mayEncrypt = false;
			if (pubKey.getKeyOperations() != null) {
				writer.name("key_ops");
				writer.beginArray();
				for (JWKeyOp ko : pubKey.getKeyOperations()) {
					writer.value(ko.toString());
					if (ko == JWKeyOp.verify)
						mayVerify = true;
					if (ko == JWKeyOp.encrypt || ko == JWKeyOp.wrapKey)
						mayEncrypt = true;
				}
				writer.endArray();
			}
			writer.name("use");
			writer.value(mayVerify ? "sig" : (mayEncrypt ? "enc" : "sig"));
			writer.name("alg");
			writer.value(Helpers.getJwkAlgorithmName(pubKey.getAlgorithm()));
			if ("RSA".equals(pubKey.getKeyType())) {
				// The cast relies on the key type string matching the key object; an RSA type on
				// an EC key throws ClassCastException.
				final RSAPublicKey rsaPubKey = (RSAPublicKey) pubKey.getPubKey();
				writer.name("n");
				writer.value(Helpers.formatPositiveBigInt(rsaPubKey.getModulus()));
				writer.name("e");
				writer.value(Helpers.formatPositiveBigInt(rsaPubKey.getPublicExponent()));
			} else if ("EC".equals(pubKey.getKeyType())) {
				final ECPublicKey ecPubKey = (ECPublicKey) pubKey.getPubKey();
				// A curve whose parameter description does not begin with one of the three JCA
				// names yields null from the lookup.
				writer.name("crv");
				// the standard curve name is the first word of the parameter description
				writer.value(JWK_CURVE_NAMES.get(ecPubKey.getParams().toString().replaceFirst(" .*$", "")));
				writer.name("x");
				writer.value(Helpers.formatPositiveBigInt(ecPubKey.getW().getAffineX()));
				writer.name("y");
				writer.value(Helpers.formatPositiveBigInt(ecPubKey.getW().getAffineY()));
			} else {
				throw new IllegalArgumentException("Invalid JSON Web Key type [" + pubKey.getKeyType() + "].");
			}
			// Optional members are written only when present, so a key read without them is
			// written back without them.
			if (pubKey.getCertificateUrl() != null) {
				writer.name("x5u");
				writer.value(pubKey.getCertificateUrl());
			}
			if (pubKey.getCertificateThumbprint() != null) {
				writer.name("x5t"); 
				writer.value(Helpers.formatBase64(pubKey.getCertificateThumbprint()));
			}
			if (pubKey.getCertificateThumbprintSha256() != null) {
				writer.name("x5t#S256");
				writer.value(Helpers.formatBase64(pubKey.getCertificateThumbprintSha256()));
			}
			// Each certificate is written as base64 of its DER encoding.
			if (pubKey.getCertificateChain() != null) {
				writer.name("x5c");
				writer.beginArray();
				for (Certificate cert : pubKey.getCertificateChain()) {
					try {
						writer.value(Base64.encodeBase64String(cert.getEncoded()));
					}
					catch (CertificateEncodingException e) {
						throw new IllegalArgumentException("JWK public key with unencodable certificate in chain.", e);
					}
				}
				writer.endArray();
			}
			writer.endObject();
		}

	}

	/**
	 * Reads and writes a key set object whose "keys" member holds an array of single-key objects,
	 * handing each element to JWKPubKeyAdapter.
	 */
	private static class JWKPubKeyListAdapter extends TypeAdapter<List<JWKPubKey>> {

		@Override
		public void write(JsonWriter out, List<JWKPubKey> value) throws IOException {
			out.beginObject();
			out.name("keys");
			// A null list is written as a null "keys" value rather than an empty array.
			if (value == null) {
				out.nullValue();
			} else {
				out.beginArray();
				final JWKPubKeyAdapter pka = new JWKPubKeyAdapter();
				for (JWKPubKey pubKey : value) {
					pka.write(out, pubKey);
				}
				out.endArray();
			}
			out.endObject();
		}

		@Override
		public List<JWKPubKey> read(JsonReader reader) throws IOException {
			// Without a "keys" member the result is an empty list; a repeated "keys" member
			// appends to the same list, and one bad element fails the whole set.
			final List<JWKPubKey> ret = new ArrayList<JWKPubKey>();
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();
				if ("keys".equals(name)) {
					final JWKPubKeyAdapter pka = new JWKPubKeyAdapter();
					reader.beginArray();
					while (reader.hasNext()) {
						ret.add(pka.read(reader));
					}
					reader.endArray();
				} else {
					JWKeyParser.log.warn("Invalid attribute [{}] in JSON Web Key.", name);
					reader.skipValue();
				}
			}
			reader.endObject();
			return ret;
		}

	}
	/**
	 * Reads one JWK object from a UTF-8 stream. Closing the JsonReader also closes the stream, and
	 * validation failures surface as IllegalArgumentException rather than IOException.
	 */
	public static JWKPubKey parsePubKey(InputStream is) throws IOException {
		try (JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"))) {
			JWKPubKeyAdapter pka = new JWKPubKeyAdapter();
			return pka.read(reader);
		}
	}

	/**
	 * Writes one JWK object as UTF-8; closing the writer flushes the output and closes the given
	 * stream.
	 */
	public static void formatPubKey(OutputStream os, JWKPubKey pubKey) throws IOException {
		try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(os,"UTF-8"))) {
			JWKPubKeyAdapter pka = new JWKPubKeyAdapter();
			pka.write(writer, pubKey);
		}
	}

	/**
	 * Like parsePubKey but for a key set object; the stream is closed afterwards.
	 */
	public static List<JWKPubKey> parsePubKeyList(InputStream is) throws IOException {
		try (JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"))) {
			JWKPubKeyListAdapter pkla = new JWKPubKeyListAdapter();
			return pkla.read(reader);
		}
	}

	/**
	 * Writes a key set object; closing the writer flushes the output and closes the stream.
	 */
	public static void formatPubKeyList(OutputStream os, List<JWKPubKey> pubKeyList) throws IOException {
		try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(os,"UTF-8"))) {
			JWKPubKeyListAdapter pkla = new JWKPubKeyListAdapter();
			pkla.write(writer, pubKeyList);
		}
	}

}
