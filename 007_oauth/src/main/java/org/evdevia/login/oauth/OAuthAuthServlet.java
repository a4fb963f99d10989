/*
 * Handles the browser's return from the authentication service. doGet checks the request and looks
 * up the pending auth state by its state parameter. It then either exchanges the code for a token
 * through oauthHttpClient or records the error the provider reported. Each outcome that reaches a
 * known auth state is stored on it with setResponse or setError. renderAuthenticationResult then
 * shows it as a small XHTML page that closes its window after 3000 ms. Requests with extra path
 * info, no state, an unknown state, or neither code nor error get an HTTP error status instead.
 */
package org.evdevia.login.oauth;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.evdevia.login.adapter.http.DomainLoginServlet;
import org.evdevia.login.oauth.i18n.OAuthMessages;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.RequestHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the redirect from the authentication service to this application after authentication. On success, the
 * token response is stored in the matching auth state; on failure, the error is stored there.
 */
public class OAuthAuthServlet extends OAuthAbstrServlet {
	private static final long serialVersionUID = 6376913713678650071L;

	private static final Logger log = LoggerFactory.getLogger(OAuthAuthServlet.class);

	/**
	 * Renders the authentication result into the output stream. Assumes valid parameters.
	 */
	protected void renderAuthenticationResult(Messages i18n, HttpServletResponse resp, String css, String domain,
		String scope, OAuthTokenErrorResponse error) throws IOException, ServletException {
		try {
			String lang = LocaleHelper.toXsLanguage(i18n.getLocale());
			// SAMEORIGIN lets only pages of the same origin frame this result, and the three
			// no-cache headers keep caches from serving an earlier result again.
			resp.setHeader("X-Frame-Options", "SAMEORIGIN");
			resp.setHeader("Content-Language", lang);
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=utf-8");

			// The DOCTYPE is written as raw bytes before the XML writer wraps the same stream.
			// writeStartDocument is never called, so no XML declaration is emitted and the DOCTYPE
			// stays first.
			resp.getOutputStream()
				.write(("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" "
					+ "\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n")
					.getBytes("UTF-8"));
			XMLStreamWriter xsw = xmlOutputFactory.createXMLStreamWriter(resp.getOutputStream(), "UTF-8");
			// setDefaultNamespace only binds the namespace inside the writer; the
			// writeDefaultNamespace call after the html start tag is what emits the xmlns
			// attribute.
			xsw.setDefaultNamespace("http://www.w3.org/1999/xhtml");
			xsw.writeStartElement("html");
			xsw.writeDefaultNamespace("http://www.w3.org/1999/xhtml");
			xsw.writeAttribute("lang", lang);
			xsw.writeAttribute("xml:lang", lang);
			xsw.writeStartElement("head");
			xsw.writeEmptyElement("meta");
			xsw.writeAttribute("http-equiv", "Content-Type");
			xsw.writeAttribute("content", "text/html; charset=utf-8");
			xsw.writeEmptyElement("link");
			xsw.writeAttribute("type", "text/css");
			xsw.writeAttribute("rel", "stylesheet");
			// Without a css value the page falls back to oauth-login.css, resolved relative to
			// this page's URL.
			xsw.writeAttribute("href", (css == null ? "oauth-login.css" : css));
			xsw.writeStartElement("script");
			xsw.writeCharacters("\nsetTimeout(window.close,3000);\n");
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeStartElement("body");
			// The scope and error paragraphs are independent. doGet passes a scope only on success
			// and an error only on failure, so a success whose token response has no scope renders
			// an empty body.
			if (scope != null) {
				xsw.writeStartElement("p");
				xsw.writeCharacters(i18n.formatString("authenticated-with-scope", scope));
				xsw.writeEndElement();
			}
			if (error != null) {
				xsw.writeStartElement("p");
				xsw.writeCharacters(i18n.formatString("authentication-failed", domain));
				xsw.writeEndElement();
				xsw.writeStartElement("p");
				// writeCharacters escapes markup characters, so provider error text is shown as
				// plain text. A description is added after a br only when present.
				xsw.writeCharacters(error.getError());
				if (error.getErrorDescription() != null) {
					xsw.writeEmptyElement("br");
					xsw.writeCharacters(error.getErrorDescription());
				}
				xsw.writeEndElement();
			}
			// These two calls close body and then html, which matches the two open elements.
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndDocument();
			xsw.close();
			resp.flushBuffer();
		} catch (XMLStreamException e) {
			throw new ServletException("Error setting XML stream writer", e);
		}
	}

	/**
	 * Handles the authentication redirect. The <em>state</em> parameter is required, along with either a
	 * <em>code</em> or an <em>error</em> parameter. With a code, a token request to the configured token service is
	 * placed and the token response is stored in the auth state.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final String state = req.getParameter("state");
		String css = req.getParameter("css");

		String pathInfo = req.getPathInfo();

		URI requestURI;
		try {
			requestURI = RequestHelper.getOriginalRequestUri(req);
		} catch (ParseException | URISyntaxException e) {
			throw new ServletException("Unable to parse full request URI for request to ["
				+ RequestHelper.getRequestUrl(req) + "]", e);
		}
		css = DomainLoginServlet.sameHostStylesheet(css, requestURI.getHost());
		if (log.isDebugEnabled())
			log.debug("Received request to [{}]", requestURI);

		// Only the servlet's own path is served. Any extra path info yields 404 before the state
		// is even read.
		if (pathInfo != null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else if (state == null) {
			log.info("Received request to [{}] without state parameter.", requestURI);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} else {
			// A null result, for a state the cache does not return, is rejected with 400 and
			// touches no auth state.
			AuthState authState = authStateCache.getAuthState(state);
			if (authState == null) {
				log.info("Received request to [{}] with invalid or expired state parameter.", requestURI);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				// The message language comes from the locale stored with the auth state, not from
				// this request.
				Locale locale = authState.getLocale();
				Messages i18n = OAuthMessages.getMessages(locale);

				String code = req.getParameter("code");
				// The code wins: if a request carries both code and error, only the code is used
				// and the error parameter is ignored.
				if (code != null) {
					String domain = authState.getDomain();
					DomainManager domainManager = configurationService.getDomainManager(domain);
					DomainConfig domainConfig = domainManager.getDomainConfig();
					URI tokenUri = null;
					try {
						tokenUri = domainManager.getTokenUri();
						String scope = domainConfig.getScope();
						log.info("Requesting token from [{}] upon request to [{}] with valid authentication code.",
							tokenUri, requestURI);
						// Built from the scheme, host and port of this request plus the configured
						// redirect path, with no query, so it matches the redirect_uri of the
						// authorization request.
						URI redirectUri = new URI(requestURI.getScheme(), requestURI.getUserInfo(),
							requestURI.getHost(), requestURI.getPort(), oauthHttpLoginService.getRedirectUrl(), null,
							requestURI.getFragment());
						OAuthTokenResponse tokenResponse = oauthHttpClient.requestToken(tokenUri,
							redirectUri.toString(), state, scope, domainConfig.getClientCredentials(), code,
							domainConfig.getOptions());
						// The token response is stored on the auth state before the page is
						// rendered.
						authState.setResponse(tokenResponse);

						// The scope shown is the one returned in the token response, not the
						// configured domain scope passed to the request.
						renderAuthenticationResult(i18n, resp, css, authState.getDomain(), tokenResponse.getScope(),
							null);
					} catch (OAuthTokenErrorResponse e) {
						log.error("Token request to [{}] with authentication code [{}] failed.", tokenUri, code);
						authState.setError(e);
						renderAuthenticationResult(i18n, resp, css, authState.getDomain(), null, e);
					} catch (URISyntaxException e) {
						log.error("Cannot build redirect URI for request to [" + requestURI + "].", e);
						// A malformed redirect path yields a locally built error with code
						// invalid_redirect_uri; the remaining constructor arguments are null.
						OAuthTokenErrorResponse oauthError = new OAuthTokenErrorResponse("invalid_redirect_uri",
							"configured redirect URI is malformed", null, null, null, null, null);
						authState.setError(oauthError);
						renderAuthenticationResult(i18n, resp, css, authState.getDomain(), null, oauthError);
					} catch (IllegalStateException e) {
						log.error("OpenID configuration of domain [" + domainConfig.getDomain()
							+ "] not loaded while requesting token location", e);
						OAuthTokenErrorResponse oauthError = new OAuthTokenErrorResponse(
							"openid-configuration-not-loaded", i18n);
						authState.setError(oauthError);
						renderAuthenticationResult(i18n, resp, css, authState.getDomain(), null, oauthError);
					} catch (IOException e) {
						// Communication failures become token_request_failed; the exception itself
						// goes only to the log, not to the page.
						log.error("Token request to [" + tokenUri + "] failed.", e);
						OAuthTokenErrorResponse oauthError = new OAuthTokenErrorResponse("token_request_failed",
							"token request to the provider failed", null, null, null, null, null);
						authState.setError(oauthError);
						renderAuthenticationResult(i18n, resp, css, authState.getDomain(), null, oauthError);
					}
				} else {
					String error = req.getParameter("error");
					if (error != null) {
						String errorDescription = req.getParameter("error_description");
						log.info("Received request to [{}] with authentication error.", requestURI);

						// The provider's error code and description from the query string are
						// stored unchanged. The description may be null, in which case no second
						// line is rendered.
						OAuthTokenErrorResponse oauthError = new OAuthTokenErrorResponse(error, errorDescription,
							null, null, null, null, null);
						authState.setError(oauthError);
						renderAuthenticationResult(i18n, resp, css, authState.getDomain(), null, oauthError);
					} else {
						log.info("Received request to [{}] with neither an authentication code nor an error.",
							requestURI);
						// A known state without code or error leaves the auth state unchanged and
						// answers 400.
						resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
					}
				}
			}
		}

	}

	@Override
	public String getServletInfo() {
		return OAuthAuthServlet.class.getSimpleName();
	}
}
