/*
 * Reads and writes compact JSON Web Tokens with Jackson. parseJWToken splits a token, streams its
 * header for kid, alg and typ, and binds the claims part through JWTTokenClaimsDeserializer, which
 * maps the registered claims to fields and passes the rest to parsePrimitive.
 * formatSignaturePayload goes the other way: it writes a typ/alg/kid header and the claims through
 * JWTTokenClaimsSerializer, encodes each with formatBase64 and joins them with a dot. Time claims
 * are held in milliseconds but written in seconds, so the two directions convert by 1000.
 * formatSignedToken finishes a token by appending a dot and the encoded signature to its stored
 * payload.
 */
package org.evdevia.login.jbo.jwt;

import static org.evdevia.login.jbo.common.Helpers.formatBase64;
import static org.evdevia.login.jbo.common.Helpers.splitToken;
import static org.evdevia.login.jbo.json.JsonHelper.beginObject;
import static org.evdevia.login.jbo.json.JsonHelper.nextLong;
import static org.evdevia.login.jbo.json.JsonHelper.nextName;
import static org.evdevia.login.jbo.json.JsonHelper.nextString;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.json.JsonHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTokenParser {
	private static final Logger log = LoggerFactory.getLogger(JWTokenParser.class);

	
	/**
	 * Expects the parser to be just past an object's START_OBJECT. It reads name/value pairs until
	 * nextName returns null, keeps only the values parsePrimitive did not skip, and then calls
	 * endObject. ctxt is passed on to the JsonHelper calls.
	 */
	public static Map<String, Object> parseObject(final JsonParser p, final String ctxt) throws IOException {
		final Map<String, Object> kvs = new HashMap<>();
		String key;
		while ((key = nextName(p, ctxt)) != null) {
			Object value = parsePrimitive(p, key);
			if(value != null)
				kvs.put(key, value);
		}
		JsonHelper.endObject(p, ctxt);
		return kvs;
	}
	/**
	 * Reads the next token as a claim value. Integers become Long, floats become Double, strings
	 * and booleans are returned as they are, an array becomes a List of its strings and an object
	 * becomes a Map through parseObject. Any other token, such as a JSON null, is logged, skipped
	 * with its children and returned as null.
	 */
	private static Object parsePrimitive(final JsonParser reader, final String name) throws IOException {
		// Context string for nested reads, e.g. a claim named x gives JWToken.additionalClaims.x.
		final String ctxt = "JWToken.additionalClaims." + name;
		switch (reader.nextToken()) {
			case VALUE_NUMBER_INT:
				return reader.getLongValue();
			case VALUE_NUMBER_FLOAT:
				return Double.valueOf(reader.getDoubleValue());
			case VALUE_STRING:
				return reader.getText();
			case VALUE_TRUE:
			case VALUE_FALSE:
				return reader.getBooleanValue();
			case START_ARRAY: {
				final List<String> values = new ArrayList<>();
				String a;
				// nextTextValue returns null at the first token that is not a string, so the loop
				// stops at the array end or at a non-string element.
				while ((a = reader.nextTextValue()) != null)
					values.add(a);
				JsonHelper.endArray(reader, ctxt);
				return values;
			}
			case START_OBJECT:
				return parseObject(reader, ctxt);
			default:
				log.warn("Ignoring token claim [{}], which is not of type string, number, string-array, map-of-primitives or boolean", name);
				reader.skipChildren();
				return null;
		}
	}
	
	/**
	 * Maps the registered claims to typed fields and collects every other claim in a TreeMap, so
	 * additional claims come out sorted by name.
	 */
	private static final class JWTTokenClaimsDeserializer extends JsonDeserializer<JWTokenClaims> {
		
		@Override
		public JWTokenClaims deserialize(final JsonParser p, final DeserializationContext dctxt)
			throws IOException, JacksonException {
			final String ctxt = "JWTTokenClaims";
			String jwtId = null;
			String issuer = null;
			String subject = null;
			List<String> audience = null;
			Long issuedAt = null;
			Long notBefore = null;
			Long expiration = null;
			final Map<String, Object> additionalClaims = new TreeMap<>();
			beginObject(p, ctxt);
			String name;
			// The time claims iat, nbf and exp arrive in seconds and are stored multiplied by
			// 1000, e.g. 1500 becomes 1500000 milliseconds.
			while ((name = nextName(p, ctxt)) != null) {
				// aud may be one string or an array of strings. Both become a list, and the single
				// form becomes an immutable one-element list.
				if ("aud".equals(name)) {
					final JsonToken token = p.nextToken();
					if (token == JsonToken.START_ARRAY) {
						audience = new ArrayList<>();
						String a;
						while ((a = p.nextTextValue()) != null)
							audience.add(a);
						JsonHelper.endArray(p, ctxt);
					} else if (token == JsonToken.VALUE_STRING)
						audience = Collections.singletonList(p.getText());
					else
						throw new IllegalArgumentException(
							"JWT Token claims 'aud' has is neither a string nor an array.");
				} else if ("iss".equals(name))
					issuer = nextString(p, ctxt);
				else if ("sub".equals(name))
					subject = nextString(p, ctxt);
				else if ("jti".equals(name))
					jwtId = nextString(p, ctxt);
				else if ("iat".equals(name))
					issuedAt = Long.valueOf(nextLong(p, ctxt) * 1000L);
				else if ("nbf".equals(name))
					notBefore = Long.valueOf(nextLong(p, ctxt) * 1000L);
				else if ("exp".equals(name))
					expiration = Long.valueOf(nextLong(p, ctxt) * 1000L);
				else {
					// Unregistered claims keep whatever parsePrimitive returns, including null for
					// skipped types, whereas parseObject drops such values.
					final Object v = parsePrimitive(p, name);
					additionalClaims.put(name, v);
				}
			}
			// Required claims are not checked here; any claim that is absent stays null.
			return new JWTokenClaims(jwtId, issuer, subject, audience, issuedAt, notBefore, expiration, additionalClaims);
		}
		
	}

	/**
	 * In these overloads used by the serializer, a null value writes nothing, so absent claims are
	 * left out rather than written as JSON null.
	 */
	private static void writeIfNotNull(final JsonGenerator writer, final String key, final String value) throws IOException {
		if (value != null) {
			writer.writeFieldName(key);
			writer.writeString(value);
		}
	}
	private static void writeIfNotNull(final JsonGenerator writer, final String key, final List<String> value) throws IOException {
		if (value != null) {
			writer.writeFieldName(key);
			// A one-element audience is written as a plain string and any other size as an array,
			// matching the two shapes the deserializer accepts. An empty list gives [].
			if(value.size() == 1)
				writer.writeString(value.get(0));
			else {
				writer.writeStartArray();
				for(String v : value)
					writer.writeString(v);
				writer.writeEndArray();
			}
		}
	}
	private static void writeIfNotNull(final JsonGenerator writer, final String key, final Long value) throws IOException {
		if (value != null) {
			writer.writeFieldName(key);
			// Converts milliseconds back to seconds by integer division, e.g. 1500999 becomes
			// 1500, so sub-second parts are lost.
			writer.writeNumber(value.longValue() / 1000L);
		}
	}
	
	/**
	 * Writes the registered claims in a fixed order, then each additional claim through writePOJO,
	 * which leaves the choice of output form to the mapper.
	 */
	private static final class JWTTokenClaimsSerializer extends JsonSerializer<JWTokenClaims> {

		/**
		 * SimpleModule.addSerializer(serializer) takes the target class from handledType, so
		 * formatSignaturePayload needs this override to register the serializer.
		 */
		@Override
		public Class<JWTokenClaims> handledType() {
			return JWTokenClaims.class;
		}

		@Override
		public void serialize(final JWTokenClaims claims, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
			gen.writeStartObject();
			writeIfNotNull(gen, "aud", claims.getAudience());
			writeIfNotNull(gen, "iss", claims.getIssuer());
			writeIfNotNull(gen, "sub", claims.getSubject());
			writeIfNotNull(gen, "jti", claims.getJwtId());
			writeIfNotNull(gen, "iat", claims.getIssuedAt());
			writeIfNotNull(gen, "nbf", claims.getNotBefore());
			writeIfNotNull(gen, "exp", claims.getExpiration());
			if(claims.getAdditionalClaims() != null)
				for(Entry<String, Object> e : claims.getAdditionalClaims().entrySet()) {
					gen.writeFieldName(e.getKey());
					gen.writePOJO(e.getValue());
				}
			gen.writeEndObject();
		}
		
	}
	
	/**
	 * Parses a compact token without checking its signature. The JWToken keeps the signed bytes
	 * and the signature so they can be verified later.
	 */
	public static final JWToken parseJWToken(final String token) throws IOException {
		final byte[][] parts = splitToken(token, 3);
		if (parts.length != 3)
			throw new IllegalArgumentException("JWT Token is not composed of three dot-separated parts.");
		Algorithm algorithm = null;
		String keyId = null;
		// The signed bytes are the token text up to its last dot, that is the encoded header and
		// claims as ASCII, not the decoded parts.
		final byte[] signaturePayload = token.substring(0, token.lastIndexOf('.')).getBytes("US-ASCII");
		final byte[] signature = parts[2];
		{
			final JsonFactory jf = new JsonFactory();
			// The header is streamed by hand. kid and alg are read, typ must be JWT if present,
			// and any other name is logged and skipped.
			try (JsonParser reader = jf.createParser(new ByteArrayInputStream(parts[0]))) {
				final String ctxt = "JWTTokenHeader";
				beginObject(reader, ctxt);
				String name;
				while ((name = nextName(reader, ctxt)) != null) {
					if ("kid".equals(name))
						keyId = nextString(reader, ctxt);
					else if ("alg".equals(name)) {
						final String rawAlgorithm = nextString(reader, ctxt);
						// alg is looked up by name with Algorithm.valueOf. A failure there is
						// rewrapped below like any other header error.
						algorithm = Algorithm.valueOf(rawAlgorithm);
					} else if ("typ".equals(name)) {
						final String typ = nextString(reader, ctxt);
						if (!"JWT".equals(typ))
							throw new IllegalArgumentException("JWT Token has invalid type [" + typ + "].");
					} else {
						log.warn("Invalid attribute [{}] in JSON Web Key.", name);
						// Moves onto the value, after which skipChildren passes over it whole if
						// it is an object or array.
						reader.nextToken();
						reader.skipChildren();
					}
				}
			} catch (Exception e) {
				// Every header failure, including a wrong typ, surfaces as
				// IllegalArgumentException with the cause attached.
				throw new IllegalArgumentException("Error parsing JWT Token header.", e);
			}
		}
		final ObjectMapper mapper = new ObjectMapper();
		final SimpleModule cm = new SimpleModule();
		cm.addDeserializer(JWTokenClaims.class, new JWTTokenClaimsDeserializer());
		mapper.registerModule(cm);
		// Errors in the claims part are not rewrapped; they propagate from Jackson as they are.
		final JWTokenClaims claims = mapper.readValue(parts[1], JWTokenClaims.class); 
		return new JWToken(algorithm, keyId, claims, signaturePayload, signature);
	}
	/**
	 * Builds the bytes to be signed. The header holds typ, alg and kid in that order, and the
	 * header and claims are each encoded by formatBase64 and joined by a dot. The output has the
	 * same form as the signaturePayload that parseJWToken keeps.
	 */
	public static byte[] formatSignaturePayload(final Algorithm algorithm, final String keyId, final JWTokenClaims claims) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final JsonFactory jf = new JsonFactory();
		try (JsonGenerator writer = jf.createGenerator(bos)) {
			writer.writeStartObject();
			writer.writeFieldName("typ");
			writer.writeString("JWT");
			writer.writeFieldName("alg");
			writer.writeString(algorithm.toString());
			writer.writeFieldName("kid");
			writer.writeString(keyId);
			writer.writeEndObject();
		}
		final String part1 = formatBase64(bos.toByteArray());
		
		// Reuses the buffer for the claims JSON; without the reset, part 2 would also encode the
		// header bytes.
		bos.reset();
		final ObjectMapper mapper = new ObjectMapper();
		final SimpleModule sm = new SimpleModule();
		sm.addSerializer(new JWTTokenClaimsSerializer());
		mapper.registerModule(sm);
		
		mapper.writeValue(bos, claims);
		final String part2 = formatBase64(bos.toByteArray());
		
		// Encoded text is ASCII, one byte per char, so the string lengths serve as byte counts for
		// the copies.
		byte[] ret = new byte[part1.length() + 1 + part2.length()];
		System.arraycopy(part1.getBytes("US-ASCII"), 0, ret, 0, part1.length());
		ret[part1.length()] = '.';
		System.arraycopy(part2.getBytes("US-ASCII"), 0, ret, part1.length() + 1, part2.length());
		
		return ret;
	}
	/**
	 * Joins the stored payload and the encoded signature into the three-part compact form that
	 * parseJWToken reads.
	 */
	public static String formatSignedToken(final JWToken token) throws UnsupportedEncodingException {
		return new String(token.getSignaturePayload(), "US-ASCII") + "." + formatBase64(token.getSignature());
	}
}
