/*
 * Turns a compact JWT string into a JWToken, and builds the bytes to be signed and the final
 * dotted token text. Parsing reads the header and the claims as JSON with Gson's streaming reader,
 * and it keeps the received text before the last dot as the signed payload. Formatting writes the
 * same fields back with the streaming writer and base64-encodes each part through Helpers. Time
 * claims are seconds in the JSON and milliseconds in JWTokenClaims. They are multiplied by 1000
 * when parsed and divided by 1000 when formatted.
 */
package org.evdevia.login.oauth.jwt;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTokenParser {
	private static final Logger log = LoggerFactory.getLogger(JWTokenParser.class);

	public static final JWToken parseJWToken(String jwt) throws IOException {
		byte[][] tokenParts = Helpers.splitToken(jwt, 3);
		// Any split result other than exactly three parts is rejected before any JSON is read.
		if (tokenParts.length != 3)
			throw new IllegalArgumentException("JWT Token is not composed of three dot-separated parts.");

		String alg = null;
		String kid = null;
		final JWTokenClaims claims;

		// The signed bytes are the token text as received, up to the last dot, so verification
		// checks the sender's exact bytes and not a re-serialization. For example, "aaa.bbb.ccc"
		// gives the ASCII bytes of "aaa.bbb".
		final byte[] signaturePayload = jwt.substring(0, jwt.lastIndexOf('.')).getBytes("US-ASCII");
		final byte[] signature = tokenParts[2];

		// parsing headers
		try (JsonReader headerReader = new JsonReader(
			new InputStreamReader(new ByteArrayInputStream(tokenParts[0]), "UTF-8"))) {
			headerReader.beginObject();
			// Header members may come in any order. If "alg" is absent, alg stays null because no
			// later check requires it.
			while (headerReader.hasNext()) {
				String name = headerReader.nextName();
				if ("kid".equals(name)) {
					kid = headerReader.nextString();
				}
				else if ("alg".equals(name)) {
					String jwkAlgorithm = headerReader.nextString();
					// The JWT algorithm name is mapped to a JCE name. A name that Helpers cannot
					// map is rejected here.
					alg = Helpers.getJceAlgorithmName(jwkAlgorithm);
					if (alg == null)
						throw new IllegalArgumentException(
							"JWT Token has unknown signature algorithm [" + jwkAlgorithm + "].");
				}
				else if ("typ".equals(name)) {
					String jwkType = headerReader.nextString();
					if (!"JWT".equals(jwkType))
						throw new IllegalArgumentException("JWT Token has invalid type [" + jwkType + "].");
				}
				else {
					// Unknown header members are logged and their values skipped, so the rest of
					// the header is still read.
					log.warn("Invalid attribute [{}] in JSON Web Key.", name);
					headerReader.skipValue();
				}
			}
			headerReader.endObject();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Error parsing JWT Token header.", e);
		}

		// parsing claims
		try (JsonReader claimsReader = new JsonReader(
			new InputStreamReader(new ByteArrayInputStream(tokenParts[1]), "UTF-8"))) {
			String jwtId = null, iss = null, sub = null, aud = null;
			Long iat = null, nbf = null, exp = null;
			Map<String, Object> additionalClaims = new HashMap<>();

			claimsReader.beginObject();
			while (claimsReader.hasNext()) {
				String name = claimsReader.nextName();
				if ("aud".equals(name)) {
					// "aud" is read as a single string, so an array value makes nextString throw
					// and the claims parse fails.
					aud = claimsReader.nextString();
				}
				else if ("iss".equals(name)) {
					iss = claimsReader.nextString();
				}
				else if ("sub".equals(name)) {
					sub = claimsReader.nextString();
				}
				else if ("jti".equals(name)) {
					jwtId = claimsReader.nextString();
				}
				else if ("iat".equals(name)) {
					// Seconds become milliseconds, so 1700000000 is stored as 1700000000000.
					iat = claimsReader.nextLong() * 1000;
				}
				else if ("nbf".equals(name)) {
					nbf = claimsReader.nextLong() * 1000;
				}
				else if ("exp".equals(name)) {
					exp = claimsReader.nextLong() * 1000;
				}
				else {
					// Other claims are kept by JSON type, and every number becomes a Double.
					// Arrays are read item by item with nextString, and objects must be flat with
					// string-readable values. Anything else, such as a null value, is logged and
					// skipped.
					switch (claimsReader.peek()) {
					case STRING:
						additionalClaims.put(name, claimsReader.nextString());
						break;
					case BOOLEAN:
						additionalClaims.put(name, claimsReader.nextBoolean());
						break;
					case NUMBER:
						additionalClaims.put(name, claimsReader.nextDouble());
						break;
					case BEGIN_ARRAY:
						claimsReader.beginArray();
						List<String> amList = new ArrayList<>();
						while (claimsReader.hasNext())
							amList.add(claimsReader.nextString());
						claimsReader.endArray();
						additionalClaims.put(name, amList);
						break;
					case BEGIN_OBJECT:
						claimsReader.beginObject();
						Map<String, String> amMap = new HashMap<>();
						while (claimsReader.hasNext()) {
							String amName = claimsReader.nextName();
							String amVal = claimsReader.nextString();
							amMap.put(amName, amVal);
						}
						claimsReader.endObject();
						additionalClaims.put(name, amMap);
						break;
					default:
						log.warn(
							"Ignoring token claim [{}], which is not of type string, number or boolean",
							name);
						claimsReader.skipValue();
						break;
					}
				}
			}
			claimsReader.endObject();
			claims = new JWTokenClaims(jwtId, iss, sub, aud, iat, nbf, exp, additionalClaims);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Error parsing JWT Token claims.", e);
		}

		return new JWToken(alg, kid, claims, signaturePayload, signature);
	}

	/**
	 * Null values are left out entirely, so an absent claim writes no member at all.
	 */
	private static void writeIfNotNull(JsonWriter w, String name, String value) throws IOException {
		if (value != null) {
			w.name(name);
			w.value(value);
		}
	}

	public static byte[] formatSignaturePayload(String alg, String kid, JWTokenClaims claims) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The header always holds typ, alg and kid in that order, with alg mapped back from its
		// JCE name.
		try (JsonWriter headerWriter = new JsonWriter(new OutputStreamWriter(baos, "UTF-8"))) {
			headerWriter.beginObject();
			headerWriter.name("typ");
			headerWriter.value("JWT");
			headerWriter.name("alg");
			headerWriter.value(Helpers.getJwkAlgorithmName(alg));
			headerWriter.name("kid");
			headerWriter.value(kid);
			headerWriter.endObject();
		}
		String header = Helpers.formatBase64(baos.toByteArray());
		// The header has already been taken out as a string, so the same buffer is reused for the
		// claims.
		baos.reset();
		try (JsonWriter claimsWriter = new JsonWriter(new OutputStreamWriter(baos, "UTF-8"))) {
			claimsWriter.beginObject();
			writeIfNotNull(claimsWriter, "aud", claims.getAudience());
			writeIfNotNull(claimsWriter, "iss", claims.getIssuer());
			writeIfNotNull(claimsWriter, "sub", claims.getSubject());
			writeIfNotNull(claimsWriter, "jti", claims.getJwtId());
			if (claims.getIssuedAt() != null) {
				claimsWriter.name("iat");
				// The integer division drops the milliseconds, so 1700000000999 is written as
				// 1700000000.
				claimsWriter.value(claims.getIssuedAt() / 1000);
			}
			if (claims.getNotBefore() != null) {
				claimsWriter.name("nbf");
				claimsWriter.value(claims.getNotBefore() / 1000);
			}
			if (claims.getExpiration() != null) {
				claimsWriter.name("exp");
				claimsWriter.value(claims.getExpiration() / 1000);
			}
			if (claims.getAdditionalClaims() != null) {
				for (Map.Entry<String, Object> amE : claims.getAdditionalClaims().entrySet()) {
					claimsWriter.name(amE.getKey());
					Object value = amE.getValue();
					// Booleans and numbers are written natively, with numbers as doubles to match
					// how they are parsed. List items, map keys and map values, and any other
					// value type, are written as String.valueOf text.
					if (value instanceof Boolean)
						claimsWriter.value(((Boolean) value).booleanValue());
					else if (value instanceof Number)
						claimsWriter.value(((Number) value).doubleValue());
					else if (value instanceof List) {
						claimsWriter.beginArray();
						for (Object item : (List<?>) value)
							claimsWriter.value(String.valueOf(item));
						claimsWriter.endArray();
					} else if (value instanceof Map) {
						claimsWriter.beginObject();
						for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet())
							claimsWriter.name(String.valueOf(item.getKey())).value(String.valueOf(item.getValue()));
						claimsWriter.endObject();
					} else
						claimsWriter.value(String.valueOf(value));
				}
			}
			claimsWriter.endObject();
		}
		String claims1 = Helpers.formatBase64(baos.toByteArray());

		// The result is header, then '.', then claims. The sizes come from string lengths, which
		// equal the byte counts only while the encoded text is ASCII.
		byte[] bytes = new byte[header.length() + 1 + claims1.length()];
		System.arraycopy(header.getBytes("US-ASCII"), 0, bytes, 0, header.length());
		bytes[header.length()] = '.';
		System.arraycopy(claims1.getBytes("US-ASCII"), 0, bytes, header.length() + 1, claims1.length());

		return bytes;
	}

	public static String formatSignedToken(JWToken tok) throws UnsupportedEncodingException {
		// The stored payload is reused unchanged, so a parsed token keeps its original header and
		// claims text, and only the signature is re-encoded.
		return new String(tok.getSignaturePayload(), "US-ASCII") + "." + Helpers.formatBase64(tok.getSignature());
	}
}
