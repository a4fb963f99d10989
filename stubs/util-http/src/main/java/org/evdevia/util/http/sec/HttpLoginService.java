package org.evdevia.util.http.sec;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in: an HTTP login mechanism, asked by web applications who made a request. */
public interface HttpLoginService {
	String getLoginUrl();

	Principal checkLogin(HttpServletRequest req);

	List<? extends Principal> checkLoginGroups(HttpServletRequest req);

	Locale getLocale(HttpServletRequest req);

	TimeZone getTimeZone(HttpServletRequest req);

	boolean checkPermission(HttpServletRequest req, String context);

	void logout(HttpServletRequest req);
}
