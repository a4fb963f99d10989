/*
 * Serves the OAuth single-sign-on page as XHTML and picks one of four views per request: a
 * logged-in summary, a domain picker, an error page, or a running page that reloads itself while
 * an authorization is pending. doGet looks up the state parameter in authStateCache, waits on the
 * AuthState for a token response, and passes the outcome to writeLoginForm, which derives the HTTP
 * status from whether a user or an error is present. The picker opens the chosen domain's start
 * page in a new window and reloads this page with the state added, after which the running page
 * polls with an n counter. The inherited xmlOutputFactory, configurationService, authStateCache
 * and oauthHttpLoginService are shared by all requests.
 */
package org.evdevia.login.oauth;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.evdevia.login.adapter.http.DomainLoginServlet;
import org.evdevia.login.oauth.i18n.OAuthMessages;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLoginServlet extends OAuthAbstrServlet {
	private static final long	serialVersionUID	= 6376913713678650071L;
	private static final Logger log = LoggerFactory.getLogger(OAuthLoginServlet.class);
	
	/**
	 * Label and icon for the picker's link to the alternative login service; a null or blank label
	 * falls back to the "alternative-login" message, and a null or blank icon leaves the img out.
	 */
	private String alternativeLabel;
	private String alternativeIconLocation;

	/**
	 * Status is 200 when user is set, else 403 when error is set, else 401. The body branches
	 * follow the same order, except that a non-null domainsToSelect selects the picker before the
	 * error check. Each call in doGet passes at most one of domainsToSelect, user or error.
	 */
	protected void writeLoginForm(Messages i18n, HttpServletResponse resp, String css, List<String> domainsToSelect, String state, String selectedDomain, String user,
			String groups, OAuthTokenResponse tokens, OAuthTokenErrorResponse error) throws IOException, ServletException {

		try {
			int status;
			if (user != null)
				status = HttpServletResponse.SC_OK;
			else if (error != null)
				status = HttpServletResponse.SC_FORBIDDEN;
			else
				status = HttpServletResponse.SC_UNAUTHORIZED;
			String lang = LocaleHelper.toXsLanguage(i18n.getLocale());

			// Framing is limited to the same origin and caching is turned off, so each reload of
			// the polling page reaches the servlet again.
			resp.setHeader("X-Frame-Options", "SAMEORIGIN");
			resp.setHeader("Content-Language", lang);
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("application/xhtml+xml");
			
			// The doctype is written as raw bytes before the XMLStreamWriter starts on the same
			// stream. writeStartDocument is never called, so no XML declaration comes before it.
			resp.getOutputStream().write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
					.getBytes("UTF-8"));

			XMLStreamWriter xsw = xmlOutputFactory.createXMLStreamWriter(resp.getOutputStream(), "UTF-8");
			// setDefaultNamespace binds the namespace in the writer's context, and
			// writeDefaultNamespace on html emits the xmlns attribute; the output needs both calls
			// to carry the namespace.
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
			xsw.writeAttribute("href", css == null ? "oauth-login.css" : css);
			
			// Only the running view gets this script (no picker, no user, no error). After 100 ms
			// it reloads with n added or incremented, e.g. ...state=abc becomes ...state=abc&n=1,
			// then &n=2. doGet waits up to 30000 ms for any request that carries n, so each reload
			// blocks on the server until a response arrives or the wait ends.
			if (domainsToSelect == null && status == HttpServletResponse.SC_UNAUTHORIZED) {
				xsw.writeStartElement("script");
				StringBuffer script = new StringBuffer();
				script.append("\nsetTimeout(function() {\n");
				script.append("  var loc = window.location.href;\n");
				script.append("  var r = loc.match(/&n=([0-9]+)/);\n");
				script.append("  if (r == null) {\n");
				script.append("    loc += '&n=1';\n");
				script.append("  }\n");
				script.append("  else {\n");
				script.append("    var n = Number(r[1])+1;\n");
				script.append("    loc = loc.replace(/&n=[0-9]+/,'&n='+n);\n");
				script.append("  }\n");
				script.append("  window.location.href = loc;\n");
				script.append("},100);\n");
				xsw.writeCData(script.toString());
				xsw.writeEndElement();
			}
			
			// openDomain opens the start page for the domain with this state in a new window. It
			// then reloads the current page with the state appended, so doGet finds the AuthState
			// and renders the running view.
			if (domainsToSelect != null) {
				xsw.writeStartElement("script");
				StringBuffer script = new StringBuffer();
				script.append("\nfunction openDomain(domain) {\n");
				script.append("  window.open('/oauth-login/start?locale=");
				script.append(lang);
				script.append("&domain='+domain+'&state=");
				script.append(state);
				script.append("');\n");
				
				script.append("  var loc = window.location.href;\n");
				script.append("  loc += loc.indexOf('?')>=0 ? '&' : '?';\n");
				script.append("  loc += 'state=';\n");
				script.append("  loc += '");
				script.append(state);
				script.append("';\n");
				script.append("  window.location.href = loc;\n");
				
				script.append("}\n");
				
				xsw.writeCData(script.toString());
				xsw.writeEndElement();
			}
			// The clipboard helper is emitted only for a successful login whose tokens were
			// requested. pfx becomes the shell assignment prefix, e.g. TOKEN= gives
			// TOKEN="<token>". The usage text is shown below the feedback line.
			if (status == HttpServletResponse.SC_OK && tokens != null && tokens.getAccessToken() != null) {
				xsw.writeStartElement("script");
				StringBuffer script = new StringBuffer();
				script.append("\nasync function writeAccessToken(pfx,usage) {\n");
				script.append("  try {\n");
				script.append("    await navigator.clipboard.writeText(pfx+'\"");
				// Do escaping!
				script.append(tokens.getAccessToken());
				script.append("\"');\n");
				
				script.append("    document.getElementById('http-login-access-feedback').innerText='Token copied to clipboard.';");
				script.append("    document.getElementById('http-login-access-usage').innerText=usage;");

				script.append("  } catch (error) {\n");
				script.append("    console.log('Copying token failed',error);\n");
				script.append("    document.getElementById('http-login-access-feedback').innerText='Copying token failed: '+error.message;\n");
				script.append("    document.getElementById('http-login-access-usage').innerText='';");
				script.append("  }\n");
				script.append("}\n");
				xsw.writeCData(script.toString());
				xsw.writeEndElement();
			}
			
			xsw.writeStartElement("title");
			xsw.writeCharacters("OAuth Single-Sign-On");
			xsw.writeEndElement();
			xsw.writeEndElement();
			
			xsw.writeStartElement("body");
			// The hidden form carries the numeric status and the principal name in
			// machine-readable form; principal is an empty string when no user is logged in.
			xsw.writeStartElement("form");
			xsw.writeAttribute("id", "loginResultForm");
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "status");
			xsw.writeAttribute("value", String.valueOf(status));
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "principal");
			xsw.writeAttribute("value", user == null ? "" : user);
			xsw.writeEndElement();
	
			if (status == HttpServletResponse.SC_OK) {
				xsw.writeStartElement("p");
				if (groups == null)
					xsw.writeCharacters(i18n.formatString("logged-in-as-ok", user));
				else
					xsw.writeCharacters(i18n.formatString("logged-in-as-ok-with-groups", user, groups));
				xsw.writeEndElement();
				if (tokens != null && tokens.getAccessToken() != null) {
					xsw.writeStartElement("p");
					xsw.writeCharacters("Copy access token: ");
					xsw.writeStartElement("a");
					// Both links copy the token as a variable assignment and show a sample
					// request: "unix" uses POSIX shell syntax, "ps1" uses PowerShell syntax.
					xsw.writeAttribute("href", "javascript:writeAccessToken('TOKEN=','curl -H \"Authorization: Bearer $TOKEN\" -H \"Accept: application/json\" https://host/path')");
					xsw.writeAttribute("class", "http-login-action");
					xsw.writeCharacters("unix");
					xsw.writeEndElement();
					
					xsw.writeCharacters(" ");
					
					xsw.writeStartElement("a");
					xsw.writeAttribute("href", "javascript:writeAccessToken('$TOKEN = ','Invoke-WebRequest -Headers  @{ Authorization=\"Bearer $TOKEN\"; Accept=\"application/json\" } -Uri https://host/path')");
					xsw.writeAttribute("class", "http-login-action");
					xsw.writeCharacters("ps1");
					xsw.writeEndElement();
					
					xsw.writeEndElement();
					xsw.writeStartElement("p");
					xsw.writeAttribute("id", "http-login-access-feedback");
					xsw.writeEndElement();
					xsw.writeStartElement("p");
					xsw.writeAttribute("id", "http-login-access-usage");
					xsw.writeEndElement();
				}
				xsw.writeStartElement("p");
				xsw.writeStartElement("a");
				// The logout link returns to doGet with logout=true, which ends the login and
				// redirects back to a fresh picker.
				xsw.writeAttribute("href", oauthHttpLoginService.getLoginUrl() + "?logout=true&locale=" + lang);
				xsw.writeAttribute("class", "http-login-action");
				xsw.writeCharacters(i18n.getString("do-logout"));
				xsw.writeEndElement();
				xsw.writeEndElement();
			}
			else if (domainsToSelect != null) {
				xsw.writeStartElement("div");
				xsw.writeAttribute("class", "http-login-Domain");
				xsw.writeCharacters(i18n.getString("select-domain"));
				xsw.writeEndElement();
				// Each configured domain gets a row with its optional 16x16 favicon and a link
				// that calls openDomain with the domain name.
				for (String domain : domainsToSelect) {
					DomainManager dm = configurationService.getDomainManager(domain);
					DomainConfig dc = dm.getDomainConfig();
					URI favicon = dc.getFaviconLocation();
						
					xsw.writeStartElement("div");
					xsw.writeAttribute("class", "http-login-Domain");
					if (favicon != null) {
						xsw.writeStartElement("img");
						xsw.writeAttribute("width", "16");
						xsw.writeAttribute("height", "16");
						xsw.writeAttribute("src", favicon.toString());
						xsw.writeEndElement();
					}
					xsw.writeStartElement("a");
					xsw.writeAttribute("href", "javascript:openDomain('" + domain + "')");
					xsw.writeAttribute("class", "http-login-action");
					xsw.writeCharacters(dc.getLabel());
					xsw.writeEndElement();
					
					// The provider logout link appears only when renderUserLogout is set. If
					// resolving end_session_endpoint fails, a warning is logged and the row is
					// written without the link.
					if (dc.getOptions().contains(ConfigOptions.renderUserLogout)) {
						try {
							URI logoutUri = dm.getOpenIdLocation("end_session_endpoint");
							xsw.writeStartElement("a");
							xsw.writeAttribute("href", logoutUri.toString());
							xsw.writeAttribute("target", "_blank");
							xsw.writeAttribute("class", "http-login-Logout");
							xsw.writeAttribute("title", i18n.formatString("logout-from-target-domain",domain));
							xsw.writeEndElement();
						} catch (IllegalStateException|URISyntaxException e) {
							log.warn("Unable to render logout URI for domain [" + domain + "]", e);
						}
					}
					xsw.writeEmptyElement("br");
					xsw.writeEndElement();
					
				}
				// The alternative login URL gets oauth=true and the locale appended as query
				// parameters.
				HttpLoginService alternativeService = oauthHttpLoginService.getAlternativeService();
				if (alternativeService != null) {
					String href = alternativeService.getLoginUrl();
					href = UrlHelper.appendQueryParameterToUrl(href, "oauth", "true");
					href = UrlHelper.appendQueryParameterToUrl(href, "locale", lang);
					
					// Add icon and label
					xsw.writeStartElement("div");
					xsw.writeAttribute("class", "http-login-Domain");
						
					if (alternativeIconLocation != null && !alternativeIconLocation.isBlank()) {
						xsw.writeStartElement("img");
						xsw.writeAttribute("width", "16");
						xsw.writeAttribute("height", "16");
						xsw.writeAttribute("src", alternativeIconLocation);
						xsw.writeEndElement();
					}
					
					xsw.writeStartElement("a");
					xsw.writeAttribute("href", href);
					xsw.writeAttribute("class", "http-login-action");
					if (alternativeLabel != null && !alternativeLabel.isBlank())
						xsw.writeCharacters(alternativeLabel);
					else
						xsw.writeCharacters(i18n.getString("alternative-login"));
					
					
					xsw.writeEndElement();
					xsw.writeEmptyElement("br");
					xsw.writeEndElement();
				}
			}
			else if (error != null) {
				// The error view gives the failure message, then the provider's error code and
				// optional description. It ends with a retry link to the login URL without a
				// state, which leads to a new picker.
				xsw.writeCharacters(i18n.formatString("authentication-failed", selectedDomain));
				xsw.writeStartElement("p");
				xsw.writeCharacters(error.getError());
				if (error.getErrorDescription() != null) {
					xsw.writeEmptyElement("br");
					xsw.writeCharacters(error.getErrorDescription());
				}
				xsw.writeEndElement();
				xsw.writeStartElement("a");
				xsw.writeAttribute("href", oauthHttpLoginService.getLoginUrl());
				xsw.writeAttribute("class", "http-login-action");
				xsw.writeCharacters(i18n.getString("do-retry"));
				xsw.writeEndElement();
			}
			else {
				// The abort link sends logout=true together with the state, so doGet also removes
				// the pending AuthState from the cache.
				xsw.writeStartElement("p");
				xsw.writeCharacters(i18n.formatString("authentication-running", selectedDomain));
				xsw.writeEndElement();
				xsw.writeStartElement("p");
				xsw.writeStartElement("a");
				xsw.writeAttribute("href", oauthHttpLoginService.getLoginUrl() + "?logout=true&locale=" + lang + "&state=" + state);
				xsw.writeAttribute("class", "http-login-action");
				xsw.writeCharacters(i18n.getString("abort-authentication"));
				xsw.writeEndElement();
				xsw.writeEndElement();
			}
			
			// These calls close body and html. XMLStreamWriter.close does not close the underlying
			// stream, so flushBuffer is still needed to send the page.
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
	 * Joins the group names with commas, e.g. groups admin and dev give "admin,dev". It returns
	 * null when the principal has no group list, which selects the message without groups; an
	 * empty list gives "".
	 */
	protected static String makeGroupString(OAuthPrincipal principal) {
		List<OAuthGroup> groups = principal.getGroups();
		String groupString = null;
		if (groups != null) {
			groupString = groups.stream().map(x -> x.getName()).collect(Collectors.joining(","));
		}
		if (log.isDebugEnabled())
			log.debug("groupString=[{}]", groupString);
		return groupString;
	}
	
	/**
	 * Only requests without path info are served; any other path gets 404. The order of checks is:
	 * logout, existing login, state lookup, alternative login, then a new picker.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String state = req.getParameter("state");
		String css = req.getParameter("css");

		Locale locale = getRequestLocale(req);
		Messages i18n = OAuthMessages.getMessages(locale);

		// getPathInfo returns null only when the request targets the servlet path itself.
		String pi = req.getPathInfo();
		
		URI requestURI;
		try {
			requestURI = RequestHelper.getOriginalRequestUri(req);
		} catch (ParseException | URISyntaxException e) {
			throw new ServletException("Unable to parse full request URI for request to [" + RequestHelper.getRequestUrl(req) + "]", e);
		}
		css = DomainLoginServlet.sameHostStylesheet(css, requestURI.getHost());
		if (log.isDebugEnabled()) {
			log.debug("Received request to [{}]",requestURI);
			log.debug("domains={}",configurationService.getDomains());
		}
		
		// Logout ends the session and drops any pending state before redirecting to the login URL
		// with the locale, which shows a new picker.
		if (pi == null) {
			String logout = req.getParameter("logout");
			if ("true".equals(logout)) {
				oauthHttpLoginService.logout(req);
				if (state != null)
					authStateCache.removeAuthState(state);
				resp.sendRedirect(oauthHttpLoginService.getLoginUrl() + "?locale=" + LocaleHelper.toXsLanguage(locale));
				return;
			}

			// An existing login wins over any state parameter. The logged-in view includes tokens
			// only when the tokens parameter is true.
			LoginInfo loginInfo = oauthHttpLoginService.checkLoginInfo(req);
			if (loginInfo != null) {
				OAuthPrincipal principal = loginInfo.getPrincipal();
				String groupString = makeGroupString(principal);
				boolean show_tokens = Boolean.TRUE.equals(RequestHelper.getBooleanParameter(req,"tokens"));
				writeLoginForm(i18n, resp, css, null, null, principal.getDomain(), principal.getName(), groupString, show_tokens ? loginInfo.getResponse() : null, null);
				return;
			}

			AuthState authState = null;
			// A state that is not found in the cache, for example because it has expired, causes a
			// redirect to the login URL, so the user gets a new picker with a new state.
			if (state != null) {
				authState = authStateCache.getAuthState(state);
				if (authState == null) {
					log.warn("Received request to [{}] with invalid or expired state parameter.", requestURI);
					// state was given, but is no longer active. Give user chance to try again.
					resp.sendRedirect(oauthHttpLoginService.getLoginUrl() + "?locale=" + LocaleHelper.toXsLanguage(locale));
					return;
				}
			}

			// With no state: if the alternative service already knows the user, redirect there.
			// Otherwise create an AuthState that lives 15 * 60 * 1000 = 900000 ms (15 minutes) and
			// show the picker with its state.
			if (authState == null) {
				
				// Check, whether we have an alternative
				HttpLoginService alternativeService = oauthHttpLoginService.getAlternativeService();
				if (alternativeService != null) {
					Principal principal = alternativeService.checkLogin(req);
					if (principal != null) {
						resp.sendRedirect(alternativeService.getLoginUrl());
						return;
					}
				}
				
				List<String> domains = configurationService.getDomains();
				authState = authStateCache.createAuthState(locale, 15 * 60 * 1000);
				writeLoginForm(i18n, resp, css, domains, authState.getState(), null, null, null, null, null);
				return;
			}
			try {
				// The first load after the picker has no n and passes 0 to waitForResponse.
				// Polling reloads carry n and pass 30000 ms.
				Integer n = RequestHelper.getIntegerParameter(req, "n");
				long timeout = n == null ? 0 : 30000;

				OAuthTokenResponse response = authState.waitForResponse(timeout);
				String user = null;
				String groupString = null;
				// When a response arrives, tryLogin establishes the principal and the state is
				// removed. Later requests with that state then take the expired-state redirect.
				if (response != null) {
					log.info("Retrieving logged on principal for request to [{}].",requestURI);
					OAuthPrincipal principal = oauthHttpLoginService.tryLogin(req, resp, authState.getDomain(), response, i18n);
					user = principal.getName();
					groupString = makeGroupString(principal);
					log.info("Successful login of user [{}] upon request to [{}].",user,requestURI);
					authStateCache.removeAuthState(state);
				}
				boolean show_tokens = Boolean.TRUE.equals(RequestHelper.getBooleanParameter(req,"tokens"));
				// With no response, user stays null and the running view is rendered. The state is
				// passed so the abort link can include it.
				writeLoginForm(i18n, resp, css, null, state, authState.getDomain(), user, groupString, show_tokens ? response : null, null);
				return;
			} catch (OAuthTokenErrorResponse e) {
				// A token error from the provider is rendered as the 403 error view for the
				// AuthState's domain.
				writeLoginForm(i18n, resp, css, null, null, authState.getDomain(), null, null, null, e);
				return;
			} catch (InterruptedException e) {
				throw new ServletException("Wait for ongoing authorization has been interrupted", e);
			}
		}
		resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public String getServletInfo() {
		return OAuthLoginServlet.class.getSimpleName();
	}

	public void setAlternativeLabel(String alternativeLabel) {
		this.alternativeLabel = alternativeLabel;
	}

	public void setAlternativeIconLocation(String alternativeIconLocation) {
		this.alternativeIconLocation = alternativeIconLocation;
	}


}
