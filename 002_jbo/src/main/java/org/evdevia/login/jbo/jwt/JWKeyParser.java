/*
 * Converts public keys between JSON Web Key objects and JWKPubKey values, either one at a time or
 * as a list held under a "keys" member. Each public static method builds a fresh Jackson
 * ObjectMapper and registers only the serializer or the deserializer it needs, so calls share no
 * mapper state. The deserializer first collects every member into locals. Only after the closing
 * brace does it build the RSA or EC key, check any certificate chain and thumbprints against it,
 * and fill in a default algorithm and key operations. The serializer reads the same data back out
 * of the PubKeyInfo held by a JWKPubKey.
 */
package org.evdevia.login.jbo.jwt;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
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
import java.util.Base64;
import java.util.List;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.CurveType;
import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.common.KeyOperation;
import org.evdevia.login.jbo.common.KeyType;
import org.evdevia.login.jbo.common.PubKeyInfo;
import org.evdevia.login.jbo.json.JsonHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWKeyParser {

	/**
	 * Used only for warnings: unknown members that are skipped, and a "use" value that is ignored
	 * because key_ops is present.
	 */
	private static final Logger log = LoggerFactory.getLogger(JWKeyParser.class);

	/**
	 * Writes one JWKPubKey as a JSON object with its members in a fixed order: kid, kty, key_ops,
	 * use and alg, then the key material, then the optional x5u, x5t, x5t#S256 and x5c.
	 */
	private static class JWKPubKeySerializer extends JsonSerializer<JWKPubKey> {

		@Override
		public Class<JWKPubKey> handledType() {
			return JWKPubKey.class;
		}

		@Override
		public void serialize(JWKPubKey pubKey, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartObject();

			PubKeyInfo keyInfo = pubKey.getPubKeyInfo();

			gen.writeFieldName("kid");
			gen.writeString(keyInfo.getKeyId());

			gen.writeFieldName("kty");
			gen.writeString(keyInfo.getKeyType().getJwkType());
			
			// "use" is not stored anywhere but derived from the operations. Any verify gives
			// "sig"; otherwise any encrypt or wrapKey gives "enc"; everything else falls back to
			// "sig". For example, [wrapKey, verify] writes "sig", [wrapKey] writes "enc" and
			// [decrypt] writes "sig".
			boolean mayVerify = false;
			boolean mayEncrypt = false;

			// key_ops is written only when the operations array is non-null; an empty array is
			// written as [] and then leads to "sig".
			if (keyInfo.getKeyOperations() != null) {
				gen.writeFieldName("key_ops");
				gen.writeStartArray();
				for (KeyOperation ko : keyInfo.getKeyOperations()) {
					gen.writeString(ko.toString());
					if (ko == KeyOperation.verify) {
						mayVerify = true;
					}
					if (ko == KeyOperation.encrypt || ko == KeyOperation.wrapKey) {
						mayEncrypt = true;
					}
				}
				gen.writeEndArray();
			}

			gen.writeFieldName("use");
			gen.writeString(mayVerify ? "sig" : (mayEncrypt ? "enc" : "sig"));

			gen.writeFieldName("alg");
			gen.writeString(keyInfo.getAlgorithm().toString());

			// Only RSA and EC2 keys can be written, and the cast expects the stored key to match
			// its declared type. For any other type the exception comes after kid, kty, key_ops,
			// use and alg are already written to the generator.
			if (keyInfo.getKeyType() == KeyType.RSA) {
				RSAPublicKey rsaPubKey = (RSAPublicKey) keyInfo.getPublicKey();

				gen.writeFieldName("n");
				// Big integers go through Helpers.formatPositiveBigInt, the counterpart of
				// Helpers.parsePositiveBigInt in the deserializer, so n, e, x and y round-trip
				// through the same pair.
				gen.writeString(Helpers.formatPositiveBigInt(rsaPubKey.getModulus()));

				gen.writeFieldName("e");
				gen.writeString(Helpers.formatPositiveBigInt(rsaPubKey.getPublicExponent()));

			} else if (keyInfo.getKeyType() == KeyType.EC2) {
				ECPublicKey ecPubKey = (ECPublicKey) keyInfo.getPublicKey();

				gen.writeFieldName("crv");
				gen.writeString(keyInfo.getCurve().getJwkType());

				gen.writeFieldName("x");
				gen.writeString(Helpers.formatPositiveBigInt(ecPubKey.getW().getAffineX()));

				gen.writeFieldName("y");
				gen.writeString(Helpers.formatPositiveBigInt(ecPubKey.getW().getAffineY()));
			} else {
				throw new IllegalArgumentException("Invalid JSON Web Key type [" + keyInfo.getKeyType() + "].");
			}

			if (pubKey.getCertificateUrl() != null) {
				gen.writeFieldName("x5u");
				gen.writeString(pubKey.getCertificateUrl());
			}

			// Thumbprints are held as raw digest bytes and only Base64-formatted here; the
			// deserializer requires 20 bytes for x5t and 32 for x5t#S256.
			if (pubKey.getCertificateThumbprint() != null) {
				gen.writeFieldName("x5t");
				gen.writeString(Helpers.formatBase64(pubKey.getCertificateThumbprint()));
			}

			if (pubKey.getCertificateThumbprintSha256() != null) {
				gen.writeFieldName("x5t#S256");
				gen.writeString(Helpers.formatBase64(pubKey.getCertificateThumbprintSha256()));
			}

			if (pubKey.getCertificateChain() != null) {
				gen.writeFieldName("x5c");

				gen.writeStartArray();
				// Each certificate is written as the standard java.util.Base64 encoding of its
				// encoded form, in chain order. The thumbprints use Helpers.formatBase64 instead.
				for (final Certificate cert : pubKey.getCertificateChain()) {
					try {
						gen.writeString(Base64.getEncoder().encodeToString(cert.getEncoded()));
					} catch (CertificateEncodingException e) {
						// serialize may only throw IOException, so the checked encoding exception
						// is rethrown unchecked.
						throw new IllegalArgumentException("JWK public key with unencodable certificate in chain.", e);
					}
				}
				gen.writeEndArray();
			}

			gen.writeEndObject();

		}

	}

	/**
	 * Reads one JWK object into a JWKPubKey, rejecting missing key material, unknown kty or alg
	 * values, and certificates or thumbprints that disagree with the key.
	 */
	private static class JWKPubKeyDeserializer extends JsonDeserializer<JWKPubKey> {

		@Override
		public Class<?> handledType() {
			return JWKPubKey.class;
		}

		@Override
		public JWKPubKey deserialize(JsonParser p, DeserializationContext dctxt) throws IOException, JacksonException {
			String ctxt = "JWKPubKey";

			JsonHelper.beginObject(p, ctxt);

			// Fill of object fields
			String keyId = null;
			KeyType keyType = null;
			CurveType curve = null;
			Algorithm algorithm = null;
			String usage = null;
			KeyOperation[] keyOperations = null;
			String certificateUrl = null;
			Certificate[] certificateChain = null;
			byte[] certificateThumbprint = null;
			byte[] certificateThumbprintSha256 = null;

			BigInteger x = null;
			BigInteger y = null;

			BigInteger modulus = null;
			BigInteger exponent = null;

			String name;
			// Members are read in any order until JsonHelper.nextName returns null. A repeated
			// member overwrites the earlier value, so the last one wins.
			while ((name = JsonHelper.nextName(p, ctxt)) != null) {
				if ("kid".equals(name)) {
					keyId = JsonHelper.nextString(p, ctxt);
				} else if ("kty".equals(name)) {
					keyType = KeyType.getByJwkType(JsonHelper.nextString(p, ctxt));
				} else if ("alg".equals(name)) {
					String alg = JsonHelper.nextString(p, ctxt);
					// "RSA-OAEP" (OAEP with its default SHA-1) is mapped explicitly. Every other
					// value is looked up by name through Algorithm.valueOf, so a name it does not
					// know fails the whole key.
					if ("RSA-OAEP".equals(alg)) {
						algorithm = Algorithm.RSAES_OAEP_SHA_1;
					} else {
						algorithm = Algorithm.valueOf(alg);
					}
				} else if ("use".equals(name)) {
					usage = JsonHelper.nextString(p, ctxt);
				} else if ("crv".equals(name)) {
					curve = CurveType.getByJwkType(JsonHelper.nextString(p, ctxt));
				} else if ("x5u".equals(name)) {
					certificateUrl = JsonHelper.nextString(p, ctxt);
				} else if ("key_ops".equals(name)) {
					// nextTextValue returns null at the first token that is not a string, which
					// ends the loop at the closing bracket. Each name goes through
					// KeyOperation.valueOf, so an unknown operation fails the key; duplicates are
					// kept.
					ArrayList<KeyOperation> key_ops = new ArrayList<>();
					JsonHelper.beginArray(p, ctxt);
					String ko;
					while ((ko = p.nextTextValue()) != null) {
						key_ops.add(KeyOperation.valueOf(ko));
					}
					JsonHelper.endArray(p, ctxt);
					keyOperations = key_ops.toArray(new KeyOperation[key_ops.size()]);

				} else if ("x5c".equals(name)) {
					ArrayList<Certificate> certs = new ArrayList<>();

					try {
						// Certificates keep their array order, so index 0 is the one whose key and
						// fingerprints are checked after the loop.
						CertificateFactory cf = CertificateFactory.getInstance("X.509");

						JsonHelper.beginArray(p, ctxt);
						String crt;
						while ((crt = p.nextTextValue()) != null) {
							byte[] encoded = Helpers.parseBase64(crt);
							Certificate cert = cf.generateCertificate(new ByteArrayInputStream(encoded));
							certs.add(cert);
						}
						JsonHelper.endArray(p, ctxt);
					} catch (CertificateException e) {
						throw new IllegalArgumentException("Unable to parse x5c certificate chain", e);
					}

					certificateChain = certs.toArray(new Certificate[certs.size()]);

				} else if ("x5t".equals(name)) {
					byte[] sha1Thumb = Helpers.parseBase64(JsonHelper.nextString(p, ctxt));
					// 20 and 32 bytes are the digest lengths of SHA-1 and SHA-256.
					if (sha1Thumb.length != 20)
						throw new IllegalArgumentException("x5t SHA1 certificate thumbprint has length [" + sha1Thumb.length + "], which is not 20.");
					certificateThumbprint = sha1Thumb;
				} else if ("x5t#S256".equals(name)) {
					byte[] sha256Thumb = Helpers.parseBase64(JsonHelper.nextString(p, ctxt));
					if (sha256Thumb.length != 32) {
						throw new IllegalArgumentException("x5t#S256 SHA256 certificate thumbprint has length [" + sha256Thumb.length + "], which is not 32.");
					}
					certificateThumbprintSha256 = sha256Thumb;

				} else if ("e".equals(name)) {
					exponent = Helpers.parsePositiveBigInt(JsonHelper.nextString(p, ctxt));
				} else if ("n".equals(name)) {
					modulus = Helpers.parsePositiveBigInt(JsonHelper.nextString(p, ctxt));
				} else if ("x".equals(name)) {
					x = Helpers.parsePositiveBigInt(JsonHelper.nextString(p, ctxt));
				} else if ("y".equals(name)) {
					y = Helpers.parsePositiveBigInt(JsonHelper.nextString(p, ctxt));
				} else {
					// Invalid items will be ignored
					log.warn("Invalid attribute [{}] in JSON Web Key.", name);
					// nextToken moves onto the unknown member's value and skipChildren passes over
					// any nested object or array, so scalar and structured values are both
					// skipped.
					p.nextToken();
					p.skipChildren();
				}
			}
			JsonHelper.endObject(p, ctxt);

			PublicKey pubKey;
			// The key is assembled only after the whole object is read, so members such as kty may
			// come after n or x.
			if (keyType == KeyType.RSA) {
				if (exponent == null || modulus == null)
					throw new IllegalArgumentException("Public RSA JSON Web Key with missing modulus or exponent.");

				try {
					KeyFactory kf = KeyFactory.getInstance("RSA");
					RSAPublicKeySpec rpks = new RSAPublicKeySpec(modulus, exponent);
					pubKey = kf.generatePublic(rpks);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
					throw new IllegalArgumentException("Public RSA JSON Web Key could not be instantiated.", e);
				}

				if (algorithm == null) {
					// An RSA key without alg defaults to RS256.
					algorithm = Algorithm.RS256;
				}
			} else if (keyType == KeyType.EC2) {
				if (x == null || y == null)
					throw new IllegalArgumentException("EC JSON Web Key with missing x or y base.");

				// crv is resolved to a JCE curve name to get its domain parameters, which are then
				// combined with the point (x, y). The broad catch also wraps a missing crv, whose
				// null curve fails inside this block, into IllegalArgumentException.
				try {
					AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
					ap.init(new ECGenParameterSpec(curve.getJceType()));
					ECParameterSpec ecps = ap.getParameterSpec(ECParameterSpec.class);

					ECPoint w = new ECPoint(x, y);

					ECPublicKeySpec ecpks = new ECPublicKeySpec(w, ecps);
					KeyFactory kf = KeyFactory.getInstance("EC");
					pubKey = kf.generatePublic(ecpks);
					
				} catch (Exception e) {
					throw new IllegalArgumentException("Public EC JSON Web Key could not be instantiated.", e);
				}

				if (algorithm == null) {
					// curve is non-null here because the block above succeeded; the default
					// algorithm comes from the curve.
					algorithm = curve.getAlgorithm();
				}
			} else {
				// Any other key type fails here, including a missing kty, which leaves keyType
				// null.
				throw new IllegalArgumentException("Invalid JSON Web Key type [" + keyType + "].");
			}

			// Rejecting an empty x5c guarantees that certificateChain[0] exists wherever it is
			// used below.
			if (certificateChain != null && certificateChain.length == 0)
				throw new IllegalArgumentException("Public JSON Web Key has an empty X.509 certificate chain.");

			// A missing thumbprint is computed from the first certificate. A given thumbprint
			// needs x5c or x5u, and with x5c it must equal the first certificate's fingerprint.
			// With only x5u it is accepted without comparison. The SHA-256 block below follows the
			// same rules.
			byte[] check;
			if (certificateThumbprint == null) {
				if (certificateChain != null) {
					certificateThumbprint = Helpers.getSha1Fingerprint(certificateChain[0]);
				}
			} else {
				if (certificateChain == null && certificateUrl == null) {
					throw new IllegalArgumentException("Public JSON Web Key has an empty X.509 certificate chain but a given thumbprint.");
				}
				if (certificateChain != null) {
					check = Helpers.getSha1Fingerprint(certificateChain[0]);
					if (!Arrays.equals(certificateThumbprint, check)) {
						throw new IllegalArgumentException("Public JSON Web Key has a X.509 certificate and a differing x5t thumbprint.");
					}
				}
			}

			if (certificateThumbprintSha256 == null) {
				if (certificateChain != null) {
					certificateThumbprintSha256 = Helpers.getSha256Fingerprint(certificateChain[0]);
				}
			} else {
				if (certificateChain == null && certificateUrl == null) {
					throw new IllegalArgumentException("Public JSON Web Key has an empty X.509 certificate chain but a given SHA-256 thumbprint.");
				}
				if (certificateChain != null) {
					check = Helpers.getSha256Fingerprint(certificateChain[0]);
					if (!Arrays.equals(certificateThumbprintSha256, check)) {
						throw new IllegalArgumentException("Public JSON Web Key has a X.509 certificate and a differing x5t#S256 thumbprint.");
					}
				}
			}

			// Without key_ops, the operations come from "use": "enc" gives encrypt and wrapKey, a
			// missing use or "sig" gives verify, and any other value is rejected. With key_ops,
			// use is not checked against the operations and only logged.
			if (keyOperations == null) {
				if ("enc".equals(usage)) {
					keyOperations = new KeyOperation[] { KeyOperation.encrypt, KeyOperation.wrapKey };
				} else if (usage == null || "sig".equals(usage)) {
					keyOperations = new KeyOperation[] { KeyOperation.verify };
				} else {
					throw new IllegalArgumentException("JSON Web Key has invalid key usage [" + usage + "]");
				}
			} else if (usage != null) {
				// Just log this here
				log.warn("JSON Web Key has key usage [" + usage + "] will be ignored because of the presence of key_ops.");
			}

			// The first certificate must carry the same public key as the one built from n/e or
			// x/y, as judged by Helpers.pubKeysAreEqual.
			if (certificateChain != null) {
				PublicKey certificateKey = certificateChain[0].getPublicKey();
				if (!Helpers.pubKeysAreEqual(pubKey, certificateKey)) {
					throw new IllegalArgumentException("Public JSON Web Key has a X.509 certificate with a non-matching public key.");
				}
			}

			// usage is not passed on, so on output the serializer derives "use" again from the
			// operations.
			PubKeyInfo keyInfo = new PubKeyInfo(keyId, keyType, curve, algorithm, keyOperations, pubKey);

			return new JWKPubKey(keyInfo, certificateUrl, certificateChain, certificateThumbprint, certificateThumbprintSha256);
		}

	}

	/**
	 * Bean wrapper that lets Jackson map a top-level object with a "keys" array through getKeys
	 * and setKeys, while each element goes through the registered JWKPubKey serializer or
	 * deserializer.
	 */
	private static class JWKPubKeyListHolder implements Serializable {

		private static final long serialVersionUID = -8420183466318633281L;

		private List<JWKPubKey> keys;

		public List<JWKPubKey> getKeys() {
			return keys;
		}

		public void setKeys(List<JWKPubKey> keys) {
			this.keys = keys;
		}

	}

	/**
	 * Reads exactly one JWK object from the stream. The deserializer's own checks fail with
	 * IllegalArgumentException rather than IOException.
	 */
	public static JWKPubKey parsePubKey(InputStream is) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addDeserializer(JWKPubKey.class, new JWKPubKeyDeserializer());
		objectMapper.registerModule(module);
		return objectMapper.readValue(is, JWKPubKey.class);
	}

	/**
	 * The generator is configured by a new mapper on each call, so nothing carries over between
	 * calls.
	 */
	public static void formatPubKey(final OutputStream os, final JWKPubKey pubKey) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addSerializer(JWKPubKey.class, new JWKPubKeySerializer());
		objectMapper.registerModule(module);
		objectMapper.writeValue(os, pubKey);
	}

	/**
	 * Expects a top-level object with a "keys" member. If that member is absent, the holder's list
	 * is never set and null is returned.
	 */
	public static List<JWKPubKey> parsePubKeyList(InputStream is) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addDeserializer(JWKPubKey.class, new JWKPubKeyDeserializer());
		objectMapper.registerModule(module);
		JWKPubKeyListHolder holder = objectMapper.readValue(is, JWKPubKeyListHolder.class);
		return holder.getKeys();
	}

	/**
	 * Writes {"keys": [...]}, with each element produced by the JWKPubKey serializer in list
	 * order.
	 */
	public static void formatPubKeyList(final OutputStream os, final List<JWKPubKey> pubKeyList) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addSerializer(JWKPubKey.class, new JWKPubKeySerializer());
		objectMapper.registerModule(module);
		JWKPubKeyListHolder holder = new JWKPubKeyListHolder();
		holder.setKeys(pubKeyList);
		objectMapper.writeValue(os, holder);
	}

}
