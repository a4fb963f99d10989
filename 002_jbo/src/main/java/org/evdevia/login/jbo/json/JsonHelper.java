package org.evdevia.login.jbo.json;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Steps through JSON with a streaming parser, each step checking the token it expects and
 * throwing IllegalArgumentException, naming ctxt, when another one comes. beginObject and
 * beginArray accept the parser already standing on the opening token; endObject and endArray
 * check the token the parser stands on, as nextName and nextTextValue leave it there.
 */
public final class JsonHelper {
	private JsonHelper() {
	}

	private static IllegalArgumentException unexpected(JsonParser p, String expected, String ctxt) {
		return new IllegalArgumentException("Expected " + expected + " but found [" + p.currentToken() + "] in [" + ctxt + "].");
	}

	public static void beginObject(JsonParser p, String ctxt) throws IOException {
		if (p.currentToken() != JsonToken.START_OBJECT && p.nextToken() != JsonToken.START_OBJECT)
			throw unexpected(p, "an object", ctxt);
	}

	/** True at the start of an object, false at a null. */
	public static boolean beginObjectOrNull(JsonParser p, String ctxt) throws IOException {
		JsonToken token = p.nextToken();
		if (token == JsonToken.VALUE_NULL)
			return false;
		if (token != JsonToken.START_OBJECT)
			throw unexpected(p, "an object or null", ctxt);
		return true;
	}

	public static void beginArray(JsonParser p, String ctxt) throws IOException {
		if (p.currentToken() != JsonToken.START_ARRAY && p.nextToken() != JsonToken.START_ARRAY)
			throw unexpected(p, "an array", ctxt);
	}

	public static void endObject(JsonParser p, String ctxt) {
		if (p.currentToken() != JsonToken.END_OBJECT)
			throw unexpected(p, "the end of an object", ctxt);
	}

	public static void endArray(JsonParser p, String ctxt) {
		if (p.currentToken() != JsonToken.END_ARRAY)
			throw unexpected(p, "the end of an array", ctxt);
	}

	/** The next member's name, or null at the end of the object. */
	public static String nextName(JsonParser p, String ctxt) throws IOException {
		JsonToken token = p.nextToken();
		if (token == JsonToken.END_OBJECT)
			return null;
		if (token != JsonToken.FIELD_NAME)
			throw unexpected(p, "a member name", ctxt);
		return p.currentName();
	}

	public static String nextString(JsonParser p, String ctxt) throws IOException {
		JsonToken token = p.nextToken();
		if (token == JsonToken.VALUE_NULL)
			return null;
		if (token != JsonToken.VALUE_STRING)
			throw unexpected(p, "a string", ctxt);
		return p.getText();
	}

	public static long nextLong(JsonParser p, String ctxt) throws IOException {
		if (p.nextToken() != JsonToken.VALUE_NUMBER_INT)
			throw unexpected(p, "an integer", ctxt);
		return p.getLongValue();
	}
}
