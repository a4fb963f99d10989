package org.evdevia.util.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in: appends URL-encoded query parameters. */
public final class UrlHelper {
	private UrlHelper() {
	}

	/** Adds key=value to a URL, after '?' or, when it has a query already, after '&'. */
	public static String appendQueryParameterToUrl(String url, String key, String value) {
		return url + (url.contains("?") ? "&" : "?") + appendQueryParameter(null, key, value);
	}

	/** Adds key=value to a query string (null for a new one), joined by '&', without '?'. */
	public static String appendQueryParameter(String query, String key, String value) {
		String param = URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
		return query == null || query.isEmpty() ? param : query + "&" + param;
	}
}
