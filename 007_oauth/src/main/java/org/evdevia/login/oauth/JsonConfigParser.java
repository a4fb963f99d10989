package org.evdevia.login.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.login.jbo.json.JsonHelper;
import org.evdevia.login.jbo.jwt.JWTokenParser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

/**
 * Reads the JSON objects of OpenID providers (discovery document, user info) and of the settings
 * (appUsers: application ID to htpasswd user).
 */
public class JsonConfigParser {
	private static final JsonFactory JSON_FACTORY = new JsonFactory();

	private static Map<String, Object> parseObject(JsonParser p, String ctxt) throws IOException {
		JsonHelper.beginObject(p, ctxt);
		return JWTokenParser.parseObject(p, ctxt);
	}

	/** An OpenID discovery document. */
	public static Map<String, Object> parseConfig(InputStream is) throws IOException {
		try (JsonParser p = JSON_FACTORY.createParser(is)) {
			return parseObject(p, "openid-configuration");
		}
	}

	/** A user info answer: the user's claims. */
	public static Map<String, Object> parseStringMap(InputStream is) throws IOException {
		try (JsonParser p = JSON_FACTORY.createParser(is)) {
			return parseObject(p, "user-info");
		}
	}

	/** {"APPID": "USER", ...}, or null for no setting. */
	public static Map<String, String> parseAppUsers(String json) {
		if (json == null || json.isBlank())
			return null;
		try (JsonParser p = JSON_FACTORY.createParser(json)) {
			Map<String, String> appUsers = new HashMap<>();
			parseObject(p, "appUsers").forEach((k, v) -> appUsers.put(k, v.toString()));
			return appUsers;
		} catch (IOException e) {
			throw new IllegalArgumentException("Setting appUsers is not a JSON object of strings.", e);
		}
	}
}
