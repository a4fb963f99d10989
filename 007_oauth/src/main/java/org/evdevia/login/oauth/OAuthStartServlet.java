/*
 * Starts an OAuth authorization-code login for a configured domain through GET requests to the
 * servlet root. It checks the domain against the configuration service and the state against the
 * auth-state cache, then gives the cached state the domain and a deadline. Next it builds the
 * authorization endpoint URI with the client, redirect and optional parameters, and answers with
 * an XHTML page whose script moves the browser there. The fields configurationService,
 * authStateCache, oauthHttpLoginService and xmlOutputFactory are inherited. A request with extra
 * path info gets 404.
 */
package org.evdevia.login.oauth;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.PasswordAuthentication;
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
import org.evdevia.util.http.UrlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthStartServlet extends OAuthAbstrServlet {
	private static final long serialVersionUID = 6376913713678650071L;
	
	private final static Logger log = LoggerFactory.getLogger(OAuthStartServlet.class);

	/**
	 * Writes the DOCTYPE bytes straight to the output stream before the StAX writer wraps that
	 * same stream, so the declaration comes before the html element. The page moves to
	 * authorizationUri after a 100 ms timeout, shows a localized "redirecting-to" text naming the
	 * domain, and carries the state in a hidden form field. An XMLStreamException is rethrown as a
	 * ServletException.
	 */
	protected void writeRedirect(Messages i18n, HttpServletResponse resp, 
			String css, String domain, String authorizationUri, String state) throws IOException, ServletException {
		try {
			String lang = LocaleHelper.toXsLanguage(i18n.getLocale());

			// Framing is limited to the same origin, and all three caching headers disable caching
			// of a page that embeds this login's state.
			resp.setHeader("X-Frame-Options", "SAMEORIGIN");
			resp.setHeader("Content-Language", lang);
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("application/xhtml+xml");
			resp.getOutputStream().write(
					"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
							.getBytes("UTF-8"));
			XMLStreamWriter xsw = xmlOutputFactory.createXMLStreamWriter(resp.getOutputStream(), "UTF-8");

			// setDefaultNamespace only binds the namespace inside the writer, and
			// writeDefaultNamespace emits the xmlns attribute. Both are needed for the elements to
			// be XHTML in the output.
			xsw.setDefaultNamespace("http://www.w3.org/1999/xhtml");
			xsw.writeStartElement("html");
			xsw.writeDefaultNamespace("http://www.w3.org/1999/xhtml");
			xsw.writeAttribute("lang", lang);
			xsw.writeAttribute("xml:lang", lang);

			xsw.writeStartElement("head");

			xsw.writeEmptyElement("meta");
			xsw.writeAttribute("http-equiv", "Content-Type");
			xsw.writeAttribute("content", "application/xhtml+xml");

			xsw.writeEmptyElement("link");
			xsw.writeAttribute("type", "text/css");
			xsw.writeAttribute("rel", "stylesheet");
			// With no stylesheet given, the page falls back to the relative oauth-login.css.
			xsw.writeAttribute("href", (css == null) ? "oauth-login.css" : css);

			xsw.writeStartElement("script");
			xsw.writeCharacters("\n" + "var reloadUri = function() { window.location.href='"+authorizationUri+"';};\n");
			xsw.writeCharacters("\n" + "setTimeout(reloadUri,100);\n");
			xsw.writeEndElement();

			xsw.writeStartElement("title");
			xsw.writeCharacters("OAuth Single-Sign-On");
			xsw.writeEndElement();

			xsw.writeEndElement();

			xsw.writeStartElement("body");

			xsw.writeStartElement("form");
			xsw.writeAttribute("id", "loginStateForm");
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "state");
			xsw.writeAttribute("value", state);
			xsw.writeEndElement();
			
			xsw.writeStartElement("p");
			xsw.writeCharacters(i18n.formatString("redirecting-to", domain));
			xsw.writeEndElement();

			xsw.writeEndElement();

			xsw.writeEndElement();

			xsw.writeEndDocument();
			// Closing an XMLStreamWriter leaves the underlying stream open, so flushBuffer is
			// still needed to commit the response.
			xsw.close();
			resp.flushBuffer();
		} catch (XMLStreamException e) {
			throw new ServletException("Error setting XML stream writer", e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only the root, with no path info, is handled. Any other path falls through to the 404 at
		// the end.
		String pi = req.getPathInfo();
		URI requestURI;
		try {
			// The original request URI is used for logging, for the host check on the stylesheet,
			// and as the scheme, host and port base of the redirect URI.
			requestURI = RequestHelper.getOriginalRequestUri(req);
		} catch (ParseException | URISyntaxException e) {
			throw new ServletException("Unable to parse full request URI for request to [" + RequestHelper.getRequestUrl(req) + "]", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Received request to [{}]", requestURI);
		}
		if (pi == null) {
			String domain = req.getParameter("domain");
			// An unknown domain and a manager without a config both end in 400.
			DomainManager domainManager = configurationService.getDomainManager(domain);
			DomainConfig domainConfig = domainManager == null ? null : domainManager.getDomainConfig();
			if (domainConfig == null) {
				log.info("Received request to [{}] with invalid domain parameter.", requestURI);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String state = req.getParameter("state");
			if (state == null) {
				log.info("Received request to [{}] without state parameter.", requestURI);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// The state must already be in the cache; this servlet only looks it up and never
			// creates one.
			AuthState authState = authStateCache.getAuthState(state);
			if (authState == null) {
				log.info("Received request to [{}] with invalid or expired state parameter.", requestURI);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			

			String css = DomainLoginServlet.sameHostStylesheet(req.getParameter("css"), requestURI.getHost());
			Locale locale = getRequestLocale(req);
			Messages i18n = OAuthMessages.getMessages(locale);
			
			// The deadline is 15 * 60 * 1000 = 900,000 ms, fifteen minutes after now.
			authState.init(domain, System.currentTimeMillis() + 15 * 60 * 1000l);

			// A configured authorization location takes priority; otherwise the OpenID discovery
			// entry authorization_endpoint is used. An IllegalStateException from that lookup is
			// caught below and answered with 400.
			URI au = domainConfig.getAuthorizationLocation();
			PasswordAuthentication pa = domainConfig.getClientCredentials();
			try {
				if (au == null) {
					au = domainManager.getOpenIdLocation("authorization_endpoint");
				}
				if (au == null) {
					throw new ServletException(
							"No authorization URI given by OpenID configuration for domain ["+ domainConfig.getDomain()+"] or OpenID configuration not yet loaded.");
				}
				URI redirectUri = new URI(requestURI.getScheme(), 
						requestURI.getUserInfo(),
						requestURI.getHost(),
						requestURI.getPort(), 
						oauthHttpLoginService.getRedirectUrl(),
						null,
						requestURI.getFragment());

				String authorizationUri = au.toString();
				
				if (domainConfig.getOptions().contains(ConfigOptions.reverseProxyIntegrated)) {
					URI proxyAu = new URI(requestURI.getScheme(), 
							requestURI.getUserInfo(),
							requestURI.getHost(),
							requestURI.getPort(), 
							au.getPath(),
							au.getQuery(),
							au.getFragment());
							
					log.info("Using proxied authorization URI [{}] instead of [{}]", proxyAu, au);
					authorizationUri = proxyAu.toString();
				} else {
					authorizationUri = au.toString();
				}
				
				if (log.isDebugEnabled()) {
					log.debug("Raw authorization URI is [{}].", authorizationUri);
					log.debug("Raw redirect URI is [{}].", redirectUri);
				}

				// Parameters are added in a fixed order: client_id from the client credentials'
				// user name, response_type=code, redirect_uri, then scope, prompt, access_type and
				// resource only when configured, locale only with propagateLocale, and state last.
				authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "client_id",
						pa.getUserName());
				authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "response_type", "code");
				authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "redirect_uri",
						redirectUri.toString());
				if (domainConfig.getScope() != null) {
					authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "scope",
							domainConfig.getScope());
				}
				if (domainConfig.getPrompt() != null) {
					authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "prompt",
							domainConfig.getPrompt());
				}
				if (domainConfig.getAccessType() != null) {
					authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "access_type",
							domainConfig.getAccessType());
				}
				if (domainConfig.getResource() != null) {
					authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "resource",
							domainConfig.getResource());
				}
				if (domainConfig.getOptions().contains(ConfigOptions.propagateLocale)) {
					// The locale comes from the request locale in the same xs:language form as the
					// page's lang attribute.
					authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "locale",
							LocaleHelper.toXsLanguage(locale));
				}
				authorizationUri = UrlHelper.appendQueryParameterToUrl(authorizationUri, "state", 
						authState.getState());
				if(log.isDebugEnabled()) {
					log.debug("Using full authorization URI [{}].", authorizationUri);
				}
				// The domain is read back from authState, which init has just set to the request's
				// domain.
				writeRedirect(i18n, resp, css, authState.getDomain(), authorizationUri, authState.getState());
			} catch (URISyntaxException e) {
				throw new ServletException("Error assembling redirect or authorization URI", e);
			} catch (IllegalStateException e) {
				log.error("OpenID configuration of domain [" + domainConfig.getDomain()
						+ "] not loaded while requesting authorization location", e);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		} else {
			// Any path info below the servlet gets 404.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	public String getServletInfo() {
		return OAuthStartServlet.class.getSimpleName();
	}
}
