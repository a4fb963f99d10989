package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in: one-time tokens that a form carries, so a post is known to come from a served page. */
public interface PageTokenService {
	String getPageToken(HttpServletRequest req);

	boolean checkPageToken(HttpServletRequest req, String pageToken);
}
