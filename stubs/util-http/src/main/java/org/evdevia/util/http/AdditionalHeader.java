package org.evdevia.util.http;

import java.util.regex.Pattern;

/**
 * Stand-in: a header that a ResourceServlet adds to responses whose path and content type match
 * the patterns (a null pattern matches all).
 */
public record AdditionalHeader(String name, String value, Pattern pathPattern, Pattern contentTypePattern) {
	public boolean appliesTo(String path, String contentType) {
		return (pathPattern == null || pathPattern.matcher(path).matches())
				&& (contentTypePattern == null || contentTypePattern.matcher(contentType).matches());
	}
}
