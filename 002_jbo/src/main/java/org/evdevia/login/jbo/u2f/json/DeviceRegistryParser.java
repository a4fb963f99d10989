/*
 * Reads a device registry from UTF-8 JSON with Jackson, using a shared module that adds two custom
 * deserializers. Certificate fields are built by one static X.509 CertificateFactory from the JSON
 * text. Device selectors are read token by token and must match a fixed layout; anything else is
 * rejected with an exception. Each call to parseJson builds a fresh ObjectMapper and registers
 * that module.
 */
package org.evdevia.login.jbo.u2f.json;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.evdevia.login.jbo.json.JsonHelper;
import org.evdevia.login.jbo.u2f.DeviceRegistry;
import org.evdevia.login.jbo.u2f.DeviceSelector;
import org.evdevia.login.jbo.u2f.X509DeviceSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceRegistryParser {
	private static final Logger log = LoggerFactory.getLogger(DeviceRegistryParser.class);
	
	private static final CertificateFactory certificateFactory;
	
	/**
	 * Filled once in the static block and shared by every mapper that parseJson creates.
	 */
	private static final SimpleModule customModule = new SimpleModule();
	static {
		customModule.addDeserializer(X509Certificate.class, new CertificateDeserializer());
		customModule.addDeserializer(DeviceSelector.class, new DeviceSelectorDeserializer());
		
		// If the platform has no X.509 factory, the RuntimeException makes class initialization
		// fail, so no parse can run.
		try {
			certificateFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new RuntimeException("X.509 CertificateFactory could not be instantiated.", e);
		}
	}
	
	@SuppressWarnings("serial")
	private static class CertificateDeserializer extends JsonDeserializer<X509Certificate> {

		@Override
		public X509Certificate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
			final String s = p.getText();
			try {
				// The JSON string's characters are passed to the factory as ASCII bytes, so the
				// attribute must hold the whole encoded certificate as text.
				return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(s.getBytes("US-ASCII")));
			} catch (CertificateException e) {
				// Wrapping in IOException lets the failure pass through Jackson's own exception
				// path instead of escaping as a checked CertificateException.
				throw new IOException("Unable to parse certificate from JSON attribute.", e);
			}
		}
	}

	/**
	 * Expects exactly {"type":"x509Extension","parameters":{"key":...,"value":...}}, in that order
	 * at the top level.
	 */
	private static class DeviceSelectorDeserializer extends JsonDeserializer<DeviceSelector> {

		@Override
		public DeviceSelector deserialize(JsonParser p, DeserializationContext dctxt) throws IOException, JacksonException {
			final String ctxt = "DeviceSelector";
			String key, type;
			JsonToken nt;
			String oid = null;
			Object value = null;
			
			JsonHelper.beginObject(p, ctxt);
			
			key = JsonHelper.nextName(p, ctxt);
			if (! "type".equals(key))
				throw new IllegalArgumentException("Device Selector does not start with a [type] attribute.");
			type = JsonHelper.nextString(p, ctxt);
			if (! "x509Extension".equals(type))
				throw new IllegalArgumentException("Device Selector has a type different from [x509Extension].");
			 
			key = JsonHelper.nextName(p, ctxt);
			if (! "parameters".equals(key))
				throw new IllegalArgumentException("Device Selector does not contain a [parameters] attribute.");
			
			JsonHelper.beginObject(p, ctxt);
			// Inside parameters, "key" and "value" may come in either order; if one repeats, the
			// later one overwrites, and any other name throws.
			while ((key = JsonHelper.nextName(p, ctxt)) != null) {
				if ("key".equals(key)) {
					oid = JsonHelper.nextString(p, ctxt);
				} else if ("value".equals(key)) {
					nt = p.nextToken();
					// A nested object must be type "hex" then "value" in that order; for example
					// {"type":"hex","value":"0a0b"} gives the two bytes 0x0a and 0x0b.
					if (nt == JsonToken.START_OBJECT) {
						key = JsonHelper.nextName(p, ctxt);
						if (! "type".equals(key))
							throw new IllegalArgumentException("X509Extension Device Selector value does not start with a [type] attribute.");
						
						type = JsonHelper.nextString(p, ctxt);
						if (! "hex".equals(type))
							throw new IllegalArgumentException("X509Extension Device Selector value has a type different from [hex].");
						
						key = JsonHelper.nextName(p, ctxt);
						if (! "value".equals(key))
							throw new IllegalArgumentException("X509Extension Device Selector value does not contain a [value] attribute.");
	
						value = HexFormat.of().parseHex(JsonHelper.nextString(p, ctxt));
						
						nt = p.nextToken();
						JsonHelper.endObject(p, ctxt);
					} else if (nt == JsonToken.VALUE_NUMBER_INT) {
						// A JSON integer is stored as an Integer; any other scalar token is kept
						// as its text, so value's runtime type depends on the input.
						value = p.getIntValue();
					} else {
						value = p.getText();
					}
				} else {
					throw new IllegalArgumentException("X509Extension Device Selector contains unknown attribute [" + key + "].");
				}
			}
			JsonHelper.endObject(p, ctxt);

			nt = p.nextToken();
			JsonHelper.endObject(p, ctxt);
			
			// Checked only after both objects are consumed, so a missing key is reported even when
			// value was given; value itself may stay null.
			if (oid == null)
				throw new IllegalArgumentException("X509Extension Device Selector does not contain a [key] attribute.");
			
			if (log.isDebugEnabled())
				log.debug("Parsed X509DeviceSelector: oid={},value={}", oid, value);
			
			return new X509DeviceSelector(oid, value);
		}
	}
	
	public static final DeviceRegistry parseJson(InputStream is) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(customModule);
		// Try-with-resources closes the reader, and closing an InputStreamReader also closes the
		// caller's stream.
		try (InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
			return mapper.readValue(reader, DeviceRegistry.class);
		}
	}
}
