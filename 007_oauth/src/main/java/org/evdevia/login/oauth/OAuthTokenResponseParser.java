/*
 * Reads OAuth token endpoint JSON bodies with a streaming Jackson parser through JsonHelper.
 * parseResponse collects the fields of a success object into an OAuthTokenResponse. The first
 * error or error_description key hands the rest to parseErrorInternal, and the resulting
 * OAuthTokenErrorResponse is thrown. parseErrorResponse parses a body that is known to be an
 * error. Both need a top-level object, and unknown keys are logged and their values skipped.
 */
package org.evdevia.login.oauth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.Arrays;

import org.evdevia.login.jbo.json.JsonHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthTokenResponseParser {
	
	private static final Logger log = LoggerFactory.getLogger(OAuthTokenResponseParser.class);
	private static final JsonFactory JSON_FACTORY = new JsonFactory();

	/**
	 * name is a key the caller has already read and is handled first; null means the next key is
	 * read from the stream. The loop ends when nextName returns null, and then the object end is
	 * expected.
	 */
	private static OAuthTokenErrorResponse parseErrorInternal(JsonParser reader, String name) throws IOException {
		String ctxt = "oauth-error";	
		String error = null;
		String errorDescription = null;
		String errorUri = null;
		String timestamp = null;
		String traceId = null;
		String  correlationId = null;
		long[] errorCodes = null;

		while ((name != null) || ((name = JsonHelper.nextName(reader, ctxt)) != null)) {
			if ("error".equals(name)) {
				error = JsonHelper.nextString(reader, ctxt);
			} else if ("error_description".equals(name)) {
				errorDescription = JsonHelper.nextString(reader, ctxt);
			} else if ("error_uri".equals(name)) {
				errorUri = JsonHelper.nextString(reader, ctxt);
			} else if ("timestamp".equals(name)) {
				timestamp = JsonHelper.nextString(reader, ctxt);
			} else if ("trace_id".equals(name)) {
				traceId = JsonHelper.nextString(reader, ctxt);
			} else if ("correlation_id".equals(name)) {
				correlationId = JsonHelper.nextString(reader, ctxt);
			} else if ("error_codes".equals(name)) {
				// at most 32 error codes are kept
				long[] tmp = new long[32];
				int ncodes = 0;

				JsonHelper.beginArray(reader, ctxt);
				// Integers are read until the first token that is not an integer, normally the end
				// of the array.
				while (reader.nextToken() == JsonToken.VALUE_NUMBER_INT) {
					long code = reader.getLongValue();
					if (ncodes >= tmp.length) {
						log.warn("Ignoring additonal error code [{}] (only 32 error codes are accepted in OAuth token error responses).", code);
					} else {
						tmp[ncodes] = code;
					}
					// ncodes also counts dropped codes, so Math.min caps the copy. With 40 codes,
					// 8 are warned about and the array holds 32; with 3 codes the array holds 3.
					++ncodes;
				}
				JsonHelper.endArray(reader, ctxt);
				errorCodes = Arrays.copyOf(tmp, Math.min(ncodes, tmp.length));
			} else {
				log.warn("Ignoring unknown property [{}] in OAuth token response.", name);
				// nextToken moves onto the value, and skipChildren skips a nested object or array.
				// For a scalar it does nothing.
				reader.nextToken();
				reader.skipChildren();
			}
			// Clearing name makes the next pass read a fresh key instead of handling the same one
			// again.
			name = null;
		}
		JsonHelper.endObject(reader, ctxt);
		return new OAuthTokenErrorResponse(error, errorDescription, errorUri, timestamp, traceId, correlationId, errorCodes);
	}

	/**
	 * The refreshToken argument is a fallback that is kept unless the response has its own
	 * refresh_token. redirectUri, state and clock go unchanged into the result.
	 */
	public static OAuthTokenResponse parseResponse(InputStream is,
			String redirectUri, String state,
			String refreshToken, Clock clock) throws IOException, OAuthTokenErrorResponse {
		String ctxt = "oauth-token-response";
		String accessToken = null;
		String tokenType = null;
		// Stays null when expires_in is absent.
		Long expiresIn = null;
		String scope = null;
		String idToken = null;
		try (JsonParser reader = JSON_FACTORY.createParser(is)) {

			JsonHelper.beginObject(reader, ctxt);
			String name;
			while ((name = JsonHelper.nextName(reader, ctxt)) != null) {
				if ("error".equals(name) || "error_description".equals(name)) {
					// The error parse gets the current key so it begins at its value, and success
					// fields already read are dropped. Throwing inside the try still closes the
					// parser.
					throw parseErrorInternal(reader, name);
				} else if ("access_token".equals(name)) {
					accessToken = JsonHelper.nextString(reader, ctxt);
				} else if ("token_type".equals(name)) {
					tokenType = JsonHelper.nextString(reader, ctxt);
				} else if ("expires_in".equals(name)) {
					// convert expires_in from seconds (as described in OAUth2.0) to milliseconds
					expiresIn = JsonHelper.nextLong(reader, ctxt) * 1000l;
				} else if ("scope".equals(name)) {
					scope = JsonHelper.nextString(reader, ctxt);
				} else if ("refresh_token".equals(name)) {
					refreshToken = JsonHelper.nextString(reader, ctxt);
				} else if ("id_token".equals(name)) {
					idToken = JsonHelper.nextString(reader, ctxt);
				} else {
					log.warn("Ignoring unknown property [{}] in OAuth token response.", name);
					reader.nextToken();
					reader.skipChildren();
				}
			}
			JsonHelper.endObject(reader, ctxt);
			// Any field not present in the body stays null in the result.
			return new OAuthTokenResponse(accessToken, tokenType, expiresIn, scope, refreshToken, idToken, redirectUri, state, clock);
		}
	}

	public static OAuthTokenErrorResponse parseErrorResponse(InputStream is) throws IOException {
		String ctxt = "oauth-error-response";
		
		try (JsonParser reader = JSON_FACTORY.createParser(is)) {
			JsonHelper.beginObject(reader, ctxt);
			// No key has been read yet, so null makes the error parse start by reading one.
			return parseErrorInternal(reader, null);
		}
	}
}
