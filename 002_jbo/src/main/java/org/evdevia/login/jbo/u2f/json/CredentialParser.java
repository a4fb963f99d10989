/*
 * Parses JSON from a WebAuthn client into PublicKeyCredential, ClientData, SafetyNetPayload and
 * SafetyNetSignatureHeader objects with Jackson. Three SimpleModules built once in the static
 * initialiser decide how each target is read. Attestation and assertion credentials use
 * hand-written streaming deserializers. The other types use Jackson's default binding, with base64
 * decoding for byte[] and X509Certificate values. Each Reader method creates a fresh ObjectMapper
 * and registers the matching module; the String, InputStream and byte[] overloads only wrap their
 * input in a Reader, reading streams as UTF-8.
 */
package org.evdevia.login.jbo.u2f.json;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.json.JsonHelper;
import org.evdevia.login.jbo.u2f.AuthenticatorAssertionResponse;
import org.evdevia.login.jbo.u2f.AuthenticatorAttestationResponse;
import org.evdevia.login.jbo.u2f.ClientData;
import org.evdevia.login.jbo.u2f.PublicKeyCredential;
import org.evdevia.login.jbo.u2f.SafetyNetPayload;
import org.evdevia.login.jbo.u2f.SafetyNetSignatureHeader;

public abstract class CredentialParser {
	/**
	 * Decodes the current token's text with Helpers.parseBase64. Because it is registered for
	 * byte[] in all three modules, every bound byte[] value is expected as a base64 string.
	 */
	private static class B64ByteArrayDeserializer extends JsonDeserializer<byte[]> {
		@Override
		public byte[] deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JacksonException {
			String b64 = parser.getText();
			return Helpers.parseBase64(b64);
		}
	}

	/**
	 * Decodes base64 and parses the bytes with the shared X.509 CertificateFactory. A
	 * CertificateException is wrapped in IOException so that it surfaces as an ordinary read
	 * failure.
	 */
	private static class B64CertificateDeserializer extends JsonDeserializer<X509Certificate> {
		@Override
		public X509Certificate deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JacksonException {
			String b64 = parser.getText();
			try {
				return (X509Certificate) certificateFactory
						.generateCertificate(new ByteArrayInputStream(Helpers.parseBase64(b64)));
			} catch (CertificateException e) {
				throw new IOException("Unable to parse certificate from JSON attribute.", e);
			}
		}
	}

	/**
	 * commonModule serves ClientData and the SafetyNet types. The attestation and assertion
	 * modules differ only in which PublicKeyCredential deserializer they register.
	 */
	private final static SimpleModule commonModule;

	private final static SimpleModule attestationModule;
	private final static SimpleModule assertionModule;

	/**
	 * Assigned in the static initialiser. B64CertificateDeserializer reads it only at parse time,
	 * after initialisation has finished.
	 */
	private static final CertificateFactory certificateFactory;

	/**
	 * Reads the members id, response (with clientDataJSON and attestationObject) and
	 * clientExtensionResults. An unknown key inside response throws IllegalArgumentException,
	 * while unknown top-level keys are skipped. Missing members stay null, so a JSON object with
	 * no response gives a credential with a null response.
	 */
	private static final class AttestationPublicKeyCredentialDeserializer extends JsonDeserializer<PublicKeyCredential> {
		@Override
		public PublicKeyCredential deserialize(JsonParser parser, DeserializationContext context)
				throws IOException, JacksonException {
			String ctxt = "AttestationPublicKeyCredential";
			JsonHelper.beginObject(parser, ctxt);
			byte[] id = null;
			AuthenticatorAttestationResponse response = null;
			String key;
			while ((key = JsonHelper.nextName(parser, ctxt)) != null) {
				if ("id".equals(key))
					id = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
				else if ("response".equals(key)) {
					byte[] clientData = null;
					byte[] attestationObject = null;
					JsonHelper.beginObject(parser, ctxt);
					String k;
					while ((k = JsonHelper.nextName(parser, ctxt)) != null) {
						if ("clientDataJSON".equals(k))
							clientData = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
						else if ("attestationObject".equals(k))
							attestationObject = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
						else
							throw new IllegalArgumentException("Unknown key [" + k
									+ "] in AuthenticatorAttestationResponse.");
					}
					// Built even when clientDataJSON or attestationObject was absent, which leaves
					// that field null.
					response = new AuthenticatorAttestationResponse(clientData, attestationObject);
				} else if ("clientExtensionResults".equals(key)) {
					// Only null or an empty object is accepted. Thanks to the short-circuit, a
					// name is read only after an object was opened, and any first member makes the
					// object non-empty and rejected.
					if (JsonHelper.beginObjectOrNull(parser, ctxt) && JsonHelper.nextName(parser, ctxt) != null)
						throw new IllegalArgumentException("Only empty clientExtensionResults are supported.");
				} else {
					// Other members, such as type or rawId, are skipped with their whole value.
					parser.nextToken();
					parser.skipChildren();
				}
			}
			return new PublicKeyCredential(id, response);
		}
	}

	/**
	 * Same structure as the attestation deserializer, but the response holds clientDataJSON,
	 * authenticatorData, signature and userHandle. Any of the four may be absent and stays null,
	 * for example userHandle.
	 */
	private static final class AssertionPublicKeyCredentialDeserializer extends JsonDeserializer<PublicKeyCredential> {
		@Override
		public PublicKeyCredential deserialize(JsonParser parser, DeserializationContext context)
				throws IOException, JacksonException {
			String ctxt = "AssertionPublicKeyCredential";
			JsonHelper.beginObject(parser, ctxt);
			byte[] id = null;
			AuthenticatorAssertionResponse response = null;
			String key;
			while ((key = JsonHelper.nextName(parser, ctxt)) != null) {
				if ("id".equals(key))
					id = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
				else if ("response".equals(key)) {
					byte[] clientData = null;
					byte[] authenticatorData = null;
					byte[] signature = null;
					byte[] userHandle = null;
					JsonHelper.beginObject(parser, ctxt);
					String k;
					while ((k = JsonHelper.nextName(parser, ctxt)) != null) {
						if ("clientDataJSON".equals(k))
							clientData = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
						else if ("authenticatorData".equals(k))
							authenticatorData = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
						else if ("signature".equals(k))
							signature = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
						else if ("userHandle".equals(k))
							userHandle = Helpers.parseBase64(JsonHelper.nextString(parser, ctxt));
						else
							throw new IllegalArgumentException("Unknown key [" + k
									+ "] in AuthenticatorAssertionResponse.");
					}
					response = new AuthenticatorAssertionResponse(clientData, authenticatorData, signature, userHandle);
				} else if ("clientExtensionResults".equals(key)) {
					if (JsonHelper.beginObjectOrNull(parser, ctxt) && JsonHelper.nextName(parser, ctxt) != null)
						throw new IllegalArgumentException("Only empty clientExtensionResults are supported.");
				} else {
					parser.nextToken();
					parser.skipChildren();
				}
			}
			return new PublicKeyCredential(id, response);
		}
	}

	static {
		// Without a factory, certificates cannot be read at all, so failure here aborts class
		// initialisation.
		try {
			certificateFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new RuntimeException("X.509 CertificateFactory could not be instantiated.", e);
		}

		commonModule = new SimpleModule();
		// Only commonModule registers the certificate deserializer, so base64 certificates are
		// decoded only for ClientData and the SafetyNet types.
		commonModule.addDeserializer(X509Certificate.class, new B64CertificateDeserializer());
		commonModule.addDeserializer(byte[].class, new B64ByteArrayDeserializer());

		attestationModule = new SimpleModule();
		attestationModule.addDeserializer(byte[].class, new B64ByteArrayDeserializer());
		attestationModule.addDeserializer(PublicKeyCredential.class, new AttestationPublicKeyCredentialDeserializer());

		assertionModule = new SimpleModule();
		assertionModule.addDeserializer(byte[].class, new B64ByteArrayDeserializer());
		assertionModule.addDeserializer(PublicKeyCredential.class, new AssertionPublicKeyCredentialDeserializer());
	}

	/**
	 * Uses a new mapper per call, while the shared modules are reused. The attestation
	 * deserializer rejects assertion JSON: a response key such as authenticatorData throws
	 * "Unknown key".
	 */
	public static PublicKeyCredential parseAttestationCredentials(Reader json) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(attestationModule);
		return objectMapper.readValue(json, PublicKeyCredential.class);
	}

	public static PublicKeyCredential parseAttestationCredentials(String json) throws IOException {
		// The StringReader is closed once parsing returns or throws.
		try (StringReader reader = new StringReader(json)) {
			return parseAttestationCredentials(reader);
		}
	}

	public static PublicKeyCredential parseAttestationCredentials(InputStream is) throws IOException {
		// JSON is read as UTF-8.
		try (InputStreamReader json = new InputStreamReader(is, "UTF-8")) {
			return parseAttestationCredentials(json);
		}
	}

	public static PublicKeyCredential parseAttestationCredentials(byte[] attestationCredentials) throws IOException {
		// Goes through the InputStream overload, so the bytes are decoded as UTF-8.
		return parseAttestationCredentials(new ByteArrayInputStream(attestationCredentials));
	}

	/**
	 * Same as the attestation reader but registers assertionModule. Attestation JSON fails here,
	 * because attestationObject is an unknown key in an assertion response.
	 */
	public static PublicKeyCredential parseAssertionCredentials(Reader json) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(assertionModule);
		return objectMapper.readValue(json, PublicKeyCredential.class);
	}

	public static PublicKeyCredential parseAssertionCredentials(String json) throws IOException {
		try (StringReader reader = new StringReader(json)) {
			return parseAssertionCredentials(reader);
		}
	}

	public static PublicKeyCredential parseAssertionCredentials(InputStream is) throws IOException {
		// JSON is read as UTF-8.
		try (InputStreamReader json = new InputStreamReader(is, "UTF-8")) {
			return parseAssertionCredentials(json);
		}
	}

	public static PublicKeyCredential parseAssertionCredentials(byte[] assertionCredentials) throws IOException {
		return parseAssertionCredentials(new ByteArrayInputStream(assertionCredentials));
	}

	/**
	 * Binds ClientData with Jackson's default bean mapping, using commonModule's base64 handling
	 * for byte[] and certificate values.
	 */
	public static ClientData parseClientData(Reader json) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(commonModule);
		return objectMapper.readValue(json, ClientData.class);
	}

	public static ClientData parseClientData(String json) throws IOException {
		try (StringReader reader = new StringReader(json)) {
			return parseClientData(reader);
		}
	}

	/**
	 * The stream is closed when the reader is closed.
	 */
	public static ClientData parseClientData(InputStream is) throws IOException {
		// JSON is read as UTF-8.
		try (InputStreamReader json = new InputStreamReader(is, "UTF-8")) {
			return parseClientData(json);
		}
	}

	public static ClientData parseClientData(byte[] clientData) throws IOException {
		return parseClientData(new ByteArrayInputStream(clientData));
	}

	/**
	 * Binds the SafetyNet payload with the same common module. The validator later compares its
	 * nonce with a SHA-256 digest.
	 */
	public static SafetyNetPayload parseSafetyNetPayload(Reader json) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(commonModule);
		return objectMapper.readValue(json, SafetyNetPayload.class);
	}

	public static SafetyNetPayload parseSafetyNetPayload(String json) throws IOException {
		try (StringReader reader = new StringReader(json)) {
			return parseSafetyNetPayload(reader);
		}
	}

	/**
	 * Reads the stream as UTF-8 and closes it afterwards.
	 */
	public static SafetyNetPayload parseSafetyNetPayload(InputStream is) throws IOException {
		// JSON is read as UTF-8.
		try (InputStreamReader json = new InputStreamReader(is, "UTF-8")) {
			return parseSafetyNetPayload(json);
		}
	}

	public static SafetyNetPayload parseSafetyNetPayload(byte[] safetyNetPayload) throws IOException {
		return parseSafetyNetPayload(new ByteArrayInputStream(safetyNetPayload));
	}

	/**
	 * Binds the signature header with commonModule, so certificate values in the header are read
	 * as base64-encoded X.509 certificates.
	 */
	public static SafetyNetSignatureHeader parseSafetyNetSignatureHeader(Reader json) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(commonModule);
		return objectMapper.readValue(json, SafetyNetSignatureHeader.class);
	}

	public static SafetyNetSignatureHeader parseSafetyNetSignatureHeader(String json) throws IOException {
		try (StringReader reader = new StringReader(json)) {
			return parseSafetyNetSignatureHeader(reader);
		}
	}

	/**
	 * Reads the stream as UTF-8 and closes it afterwards.
	 */
	public static SafetyNetSignatureHeader parseSafetyNetSignatureHeader(InputStream is) throws IOException {
		// JSON is read as UTF-8.
		try (InputStreamReader json = new InputStreamReader(is, "UTF-8")) {
			return parseSafetyNetSignatureHeader(json);
		}
	}

	/**
	 * Wraps the bytes in a stream and goes through the UTF-8 InputStream overload.
	 */
	public static SafetyNetSignatureHeader parseSafetyNetSignatureHeader(byte[] safetyNetSignatureHeader) throws IOException {
		return parseSafetyNetSignatureHeader(new ByteArrayInputStream(safetyNetSignatureHeader));
	}
}
