/*
 * Answers GET requests by checking the client certificate login through X509HttpLoginService and
 * reporting the result as a small HTML page. The login URL needs only a recognized user; any other
 * URI is passed to checkPermission as the context. The status is 200 when access is permitted and
 * 403 otherwise.
 */
package org.evdevia.login.external;

import java.io.IOException;
import java.security.Principal;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Answers under /ext-login/org.evdevia.login.x509/: "login" shows who the client certificate
 * names (403 without a valid one), and "ctx/CONTEXT" tells whether that user may enter the
 * context (its whitelist).
 */
public class X509LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final X509HttpLoginService loginService;

	public X509LoginServlet(X509HttpLoginService loginService) {
		this.loginService = loginService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		final Principal principal = loginService.checkLogin(req);
		final String uri = req.getRequestURI();
		// A request without a recognized user is refused before any permission check; a user for
		// whose URI checkPermission answers false gets 403 and "Access denied for" followed by the
		// name.
		final boolean permitted = principal != null
				&& (uri.equals(loginService.getLoginUrl()) || loginService.checkPermission(req, uri));
		resp.setStatus(permitted ? HttpServletResponse.SC_OK : HttpServletResponse.SC_FORBIDDEN);
		resp.setContentType("text/html; charset=utf-8");
		// no-cache stops a browser from reusing an earlier answer after the certificate or the
		// permissions change.
		resp.setHeader("Cache-Control", "no-cache");
		final String text = principal == null ? "No valid client certificate."
				: (permitted ? "Logged in as " : "Access denied for ") + principal.getName();
		// The name is escaped because it comes from the certificate and could contain markup.
		resp.getWriter().write("<!DOCTYPE html>\n<html><head><title>X.509 login</title></head><body><p id=\"x509Login\">"
				+ StringEscapeUtils.escapeHtml4(text) + "</p></body></html>\n");
	}
}
