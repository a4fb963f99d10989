package org.evdevia.util.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in: facts about a request. */
public final class RequestHelper {
	private RequestHelper() {
	}

	/** The first address of X-Forwarded-For, set by a proxy in front, else the peer's address. */
	public static String getRealRemoteIP(HttpServletRequest req) {
		String forwarded = req.getHeader("X-Forwarded-For");
		return forwarded == null || forwarded.isBlank() ? req.getRemoteAddr() : forwarded.split(",")[0].trim();
	}

	/** Method, URI and client address of a request, for log lines. */
	public static String describeRequest(HttpServletRequest req) {
		return req.getMethod() + " " + req.getRequestURI() + " from " + getRealRemoteIP(req);
	}

	/** The URL the client asked for, with its query. */
	public static String getRequestUrl(HttpServletRequest req) {
		return req.getRequestURL() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
	}

	/**
	 * The URI the client asked for: scheme, host and port from X-Forwarded-Proto and
	 * X-Forwarded-Host where a proxy in front set them, else from the request.
	 */
	public static URI getOriginalRequestUri(HttpServletRequest req) throws ParseException, URISyntaxException {
		String proto = req.getHeader("X-Forwarded-Proto");
		String host = req.getHeader("X-Forwarded-Host");
		URI url = new URI(getRequestUrl(req));
		return host == null && proto == null ? url
				: new URI((proto == null ? url.getScheme() : proto) + "://" + (host == null ? url.getRawAuthority() : host)
						+ url.getRawPath() + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery()));
	}

	/** The parameter as flag ("true" or "false", any case), or null when absent. */
	public static Boolean getBooleanParameter(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/** The parameter as number, or null when absent or not a number. */
	public static Integer getIntegerParameter(HttpServletRequest req, String name) {
		try {
			String value = req.getParameter(name);
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
