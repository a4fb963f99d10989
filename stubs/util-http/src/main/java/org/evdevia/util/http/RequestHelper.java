package org.evdevia.util.http;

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
}
