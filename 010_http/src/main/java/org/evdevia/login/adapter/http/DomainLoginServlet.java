/*
 * Renders and processes an HTML login form for domain accounts with multi-factor steps. A GET asks
 * the login service for the current MFAState. A POST first checks the page token, then acts on the
 * fields that were sent: it requests an SMS code, checks a token or ephemeral one-time password,
 * or tries a domain, user and password login; logout requests skip all of these checks. Both paths
 * end in writeResponse, which turns the resulting state into a status code, picks a page token and
 * form action URI, and calls writeLoginForm to stream an XHTML page whose fields and buttons
 * depend on that status.
 */
package org.evdevia.login.adapter.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.evdevia.login.adapter.http.i18n.HttpLoginMessages;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.sec.PageTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet which does a login using an http form.
 * 
 * Initially it displays the login page.
 * On POST, the CSRF protection is checked and the login attempt is performed. In both cases, the resulting
 * status is send back to the same URI again using hidden form elements containing the status.
 *
 */
public class DomainLoginServlet extends HttpServlet {
	private static final long serialVersionUID = 6376913713678650071L;
	private static final Logger log = LoggerFactory.getLogger(DomainLoginServlet.class);
	
	private static final String XHTML_NS_URI = "http://www.w3.org/1999/xhtml";

	/**
	 * Static, so one factory is shared by every request; namespace repairing lets the writer emit
	 * the declarations needed for elements written in the XHTML default namespace.
	 */
	private static final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newFactory();
	static {
	      xmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);
	}
	
	private static final int SC_EXPECT_TOKEN_OTP = 491;  // Unassigned
	private static final int SC_EXPECT_EPHEMERAL_OTP = 492; // Unassigned
	
	/**
	 * Both services are used on every request path without a null check, so they must be injected
	 * through the setters before requests arrive; i18nPrefix may stay null.
	 */
	private DomainHttpLoginService loginService;
	private PageTokenService pageTokenService;
	private String i18nPrefix;
	
	/**
	 * Looks up the prefixed key first and falls back to the plain key. For example, prefix "corp"
	 * and key "login-ok" read "corp.login-ok" when the bundle has it, otherwise "login-ok"; with
	 * no prefix only the plain key is read.
	 */
	private final String getStringWithPfx(final Messages i18n, final String key) {
		if (i18nPrefix != null) {
			final String altKey = i18nPrefix + "." + key;
			if (i18n.containsKey(altKey))
				return i18n.getString(altKey);
		}
		return i18n.getString(key);
	}
	
	/**
	 * Streams the whole page for one status: 200 shows only a logout button, 491 a token OTP
	 * field, 492 an ephemeral OTP field, and any other status the user and password fields. A null
	 * css selects the default stylesheet.
	 */
	protected void writeLoginForm(Locale locale, String uri, HttpServletResponse resp, String css, boolean doTimeZoneDetection,
			String user, String pageToken, int status, String detailMessage, boolean allowSms, boolean fromOAuth) throws IOException, ServletException {
		Messages i18n = HttpLoginMessages.getMessages(locale);
		try {
			String lang = LocaleHelper.toXsLanguage(i18n.getLocale());
			
			// The headers are set before anything is written to the body so they still go out with
			// the response; they forbid framing by other origins and disable caching.
			resp.setHeader("X-Frame-Options", "SAMEORIGIN");
			resp.setHeader("Content-Language", lang);
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Expires", "0");
			resp.setContentType("text/html; charset=utf-8");
			// Written as raw bytes because writeStartDocument is never called, so the page starts
			// with this doctype and no XML declaration precedes it.
			resp.getOutputStream().write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n".getBytes("UTF-8"));
			
			XMLStreamWriter xsw = xmlOutputFactory.createXMLStreamWriter(resp.getOutputStream(), "UTF-8");
			xsw.setDefaultNamespace(XHTML_NS_URI);

			// In the two OTP steps the user is partly logged in, so a logout field and a logout
			// button are offered there.
			final boolean allowLogout = status == SC_EXPECT_TOKEN_OTP || status == SC_EXPECT_EPHEMERAL_OTP;
			xsw.writeStartElement("html");
			xsw.writeDefaultNamespace(XHTML_NS_URI);
			xsw.writeAttribute("lang", lang);
			xsw.writeAttribute("xml:lang", lang);
			
			xsw.writeStartElement("head");
			
			xsw.writeEmptyElement("meta");
			xsw.writeAttribute("http-equiv", "Content-Type");
			xsw.writeAttribute("content", "text/html; charset=utf-8");
			
			xsw.writeEmptyElement("link");
			xsw.writeAttribute("type", "text/css");
			xsw.writeAttribute("rel", "stylesheet");
			xsw.writeAttribute("href", css == null ? "../http-login.css" : css);
			
			// Detection is skipped on the 200 page, where nobody logs in. The script prefers a tz
			// query parameter of the form GMT+hh:mm or a name made of word characters and slashes,
			// otherwise asks jstz, and writes the result into the hidden timeZone field.
			if (doTimeZoneDetection && status != HttpServletResponse.SC_OK) {
				xsw.writeStartElement("script");
				xsw.writeAttribute("type", "text/javascript");
				xsw.writeAttribute("charset", "utf-8");
				xsw.writeAttribute("src", "../jstz.js");
				xsw.writeEndElement();
				
				xsw.writeStartElement("script");
				xsw.writeCharacters("\nfunction doTimeZoneDetection() {\n");
				xsw.writeCharacters("  if (location.search.match(/tz=(GMT[+\\-][0-9][0-9]:[0-9][0-9]|[\\w\\/]+)/)) {\n");
				xsw.writeCharacters("     document.forms.httpLoginForm.timeZone.value=RegExp.$1;\n");
				xsw.writeCharacters("  } else {\n");
				xsw.writeCharacters("    var tz = jstz.determine();\n");
				xsw.writeCharacters("    document.forms.httpLoginForm.timeZone.value=tz.name();\n");
				xsw.writeCharacters("  }\n");
				xsw.writeCharacters("}\n");
				xsw.writeEndElement();
			}
			
			xsw.writeStartElement("title");
			xsw.writeCharacters("HTTP Single-Sign-On");
			xsw.writeEndElement();
			
			xsw.writeEndElement();
					
			xsw.writeStartElement("body");
			if (doTimeZoneDetection && status != HttpServletResponse.SC_OK)
				xsw.writeAttribute("onload", "doTimeZoneDetection()");
			
			// This form has no action and no button; it only carries status, principal and page
			// token so the result can be read from the page.
			xsw.writeStartElement("form");
			xsw.writeAttribute("id", "loginResultForm");
			
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "status");
			xsw.writeAttribute("value", String.valueOf(status));
			
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "principal");
			xsw.writeAttribute("value", user);
			
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "pageToken");
			xsw.writeAttribute("value", pageToken);
			xsw.writeEndElement();
			
			// Posts back to uri, which writeResponse built from the request URI with the locale
			// and css parameters kept.
			xsw.writeStartElement("form");
			xsw.writeAttribute("name", "httpLoginForm");
			xsw.writeAttribute("action", uri);
			xsw.writeAttribute("method", "post");
			
			xsw.writeEmptyElement("input");
			xsw.writeAttribute("type", "hidden");
			xsw.writeAttribute("name", "pageToken");
			xsw.writeAttribute("value", pageToken);
			
			// On the 200 page the value is "true", so the single submit button logs out; in OTP
			// steps it stays "false" until the logout button's script sets it to 'true', which
			// doPost reads.
			if (allowLogout || status == HttpServletResponse.SC_OK) {
				xsw.writeEmptyElement("input");
				xsw.writeAttribute("type", "hidden");
				xsw.writeAttribute("name", "logout");
				xsw.writeAttribute("value", status == HttpServletResponse.SC_OK ? "true" : "false");
			}
			
			// Left empty here and filled by the onload script; doPost treats an empty value as no
			// time zone.
			if (doTimeZoneDetection && status != HttpServletResponse.SC_OK) {
				xsw.writeEmptyElement("input");
				xsw.writeAttribute("type", "hidden");
				xsw.writeAttribute("name", "timeZone");
				xsw.writeAttribute("value", "");
			}

			// Stays "false" unless the SMS button's script sets it to 'true', which makes doPost
			// request an SMS code before checking anything else.
			if (allowSms) {
				xsw.writeEmptyElement("input");
				xsw.writeAttribute("type", "hidden");
				xsw.writeAttribute("name", "generateSmsOtp");
				xsw.writeAttribute("value", "false");
			}
			
			// Carries the OAuth origin through the POST so the next page still shows the back
			// link.
			if (fromOAuth) {
				xsw.writeEmptyElement("input");
				xsw.writeAttribute("type", "hidden");
				xsw.writeAttribute("name", "oauth");
				xsw.writeAttribute("value", "true");
			}
			
			xsw.writeStartElement("table");
			xsw.writeAttribute("class", "http-LoginForm");
			
			xsw.writeStartElement("tr");
			xsw.writeStartElement("td");
			xsw.writeAttribute("colspan", "2");
			xsw.writeAttribute("id", "messageTd");
			// A 403 with a detail message uses that message as the key, such as
			// "valid-certificate-expired" set by doPost; 401 and any unlisted status fall through
			// to the user-and-password prompt.
			if (status == HttpServletResponse.SC_FORBIDDEN) {
				if (detailMessage == null)
					xsw.writeCharacters(getStringWithPfx(i18n,"user-or-password-invalid"));
				else
					xsw.writeCharacters(getStringWithPfx(i18n,detailMessage));
			} else if (status == HttpServletResponse.SC_NOT_ACCEPTABLE) {
				xsw.writeCharacters(getStringWithPfx(i18n,"too-many-retries"));
			} else if (status == HttpServletResponse.SC_OK) {
				xsw.writeCharacters(getStringWithPfx(i18n,"login-ok"));
			} else if (status == SC_EXPECT_TOKEN_OTP) {
				xsw.writeCharacters(getStringWithPfx(i18n,"enter-token-otp"));
			} else if (status == SC_EXPECT_EPHEMERAL_OTP) {
				xsw.writeCharacters(getStringWithPfx(i18n,"enter-ephemeral-otp"));
			} else  {
				xsw.writeCharacters(getStringWithPfx(i18n,"enter-user-and-password"));
			}
			xsw.writeEndElement();
			xsw.writeEndElement();

			// The 200 page gets no input rows; otherwise the status alone chooses which fields
			// appear.
			if (status != HttpServletResponse.SC_OK) {
				if (status == SC_EXPECT_TOKEN_OTP) {
					xsw.writeStartElement("tr");
					xsw.writeStartElement("td");
					xsw.writeStartElement("label");
					xsw.writeAttribute("for", "tokenOtp");
					xsw.writeCharacters(getStringWithPfx(i18n,"token-otp"));
					xsw.writeEndElement();
					xsw.writeEndElement();
					xsw.writeStartElement("td");
					xsw.writeEmptyElement("input");
					xsw.writeAttribute("class", "http-login-TokenOtpTextBox");
					xsw.writeAttribute("title", getStringWithPfx(i18n,"enter-token-otp"));
					xsw.writeAttribute("type", "text");
					xsw.writeAttribute("name", "tokenOtp");
					xsw.writeAttribute("id", "tokenOtp");
					xsw.writeAttribute("autocomplete", "off");
					xsw.writeAttribute("autofocus", "autofocus");
					xsw.writeEndElement();
					xsw.writeEndElement();
				} else if (status == SC_EXPECT_EPHEMERAL_OTP) {
					xsw.writeStartElement("tr");
					xsw.writeStartElement("td");
					xsw.writeStartElement("label");
					xsw.writeAttribute("for", "ephemeralOtp");
					xsw.writeCharacters(getStringWithPfx(i18n,"ephemeral-otp"));
					xsw.writeEndElement();
					xsw.writeEndElement();
					xsw.writeStartElement("td");
					xsw.writeEmptyElement("input");
					xsw.writeAttribute("class", "http-login-TextBox");
					xsw.writeAttribute("title", getStringWithPfx(i18n,"enter-ephemeral-otp"));
					xsw.writeAttribute("type", "text");
					xsw.writeAttribute("name", "ephemeralOtp");
					xsw.writeAttribute("id", "ephemeralOtp");
					xsw.writeAttribute("autocomplete", "off");
					xsw.writeAttribute("autofocus", "autofocus");
					xsw.writeEndElement();
					xsw.writeEndElement();
				} else { 
					xsw.writeStartElement("tr");
					xsw.writeStartElement("td");
					xsw.writeStartElement("label");
					xsw.writeAttribute("for", "user");
					xsw.writeCharacters(getStringWithPfx(i18n,"user"));
					xsw.writeEndElement();
					xsw.writeEndElement();
					xsw.writeStartElement("td");
					xsw.writeEmptyElement("input");
					xsw.writeAttribute("class", "http-login-TextBox");
					// The message is a format pattern that receives the default domain as its
					// argument, the same domain doPost uses when the user name has no separator.
					xsw.writeAttribute("title", String.format(locale,getStringWithPfx(i18n,"domainUserTitle"), loginService.getDefaultDomain()));
					xsw.writeAttribute("placeholder", getStringWithPfx(i18n,"domainUserPlaceholder"));
					xsw.writeAttribute("type", "text");
					xsw.writeAttribute("name", "user");
					xsw.writeAttribute("id", "user");
					xsw.writeAttribute("autofocus", "autofocus");
					xsw.writeEndElement();
					xsw.writeEndElement();

					xsw.writeStartElement("tr");
					xsw.writeStartElement("td");
					xsw.writeStartElement("label");
					xsw.writeAttribute("for", "password");
					xsw.writeCharacters(getStringWithPfx(i18n,"password"));
					xsw.writeEndElement();
					xsw.writeEndElement();
					xsw.writeStartElement("td");
					xsw.writeEmptyElement("input");
					xsw.writeAttribute("class", "http-login-PasswordTextBox");
					xsw.writeAttribute("placeholder", getStringWithPfx(i18n,"password"));
					xsw.writeAttribute("type", "password");
					xsw.writeAttribute("name", "password");
					xsw.writeAttribute("id", "password");
					xsw.writeEndElement();
					xsw.writeEndElement();
				}
					
				// The link text is read without the configured prefix, and the href carries the
				// page language as its locale parameter.
				if (fromOAuth) {
					String href = "/oauth-login/login";
					href = UrlHelper.appendQueryParameterToUrl(href, "locale", lang);
					xsw.writeStartElement("tr");
					xsw.writeStartElement("td");
					xsw.writeAttribute("colspan", "2");
					xsw.writeStartElement("a");
					xsw.writeAttribute("href", href);
					xsw.writeCharacters(i18n.getString("backToOAuth"));
					xsw.writeEndElement();
					xsw.writeEndElement();
					xsw.writeEndElement();
				}

			}

			// Only the buttons sit inside this fieldset, so the scripts disable it to block a
			// second click while the input fields outside it are still submitted. Each script then
			// submits the form itself and returns false to cancel the default submit.
			xsw.writeStartElement("tr");
			xsw.writeStartElement("td");
			xsw.writeAttribute("colspan", "2");
			xsw.writeStartElement("fieldset");
			xsw.writeAttribute("id", "httpLoginFields");

			xsw.writeEmptyElement("input");
			xsw.writeAttribute("class", "http-login-Button");
			xsw.writeAttribute("type", "submit");

			// On the 200 page the same button logs out, so both its label and its progress text
			// switch.
			String submitMsg = status == HttpServletResponse.SC_OK ? getStringWithPfx(i18n,"loggingOut") : getStringWithPfx(i18n,"checkingCredentials");
			xsw.writeAttribute("onClick", "document.getElementById(\"httpLoginFields\").disabled = true; document.getElementById(\"messageTd\").innerHTML=\""+submitMsg+"\"; document.forms.httpLoginForm.submit(); return false;");
			xsw.writeAttribute("value", status == HttpServletResponse.SC_OK ? getStringWithPfx(i18n,"do-logout") : getStringWithPfx(i18n,"do-login"));
			
			if (allowSms) {
				xsw.writeCharacters("\u00a0");
				xsw.writeEmptyElement("input");
				xsw.writeAttribute("class", "http-login-Button");
				xsw.writeAttribute("type", "button");
				
				String sendMsg = getStringWithPfx(i18n,"generatingEphemeralOtp");
				xsw.writeAttribute("onClick", "document.getElementById(\"httpLoginFields\").disabled = true;  document.forms.httpLoginForm.generateSmsOtp.value='true'; document.getElementById(\"messageTd\").innerHTML=\""+sendMsg+"\"; document.forms.httpLoginForm.submit(); return false;");
				xsw.writeAttribute("value", getStringWithPfx(i18n,"do-generate-otp"));
			}
			
			if (allowLogout) {
				xsw.writeCharacters("\u00a0");
				xsw.writeStartElement("input");
				xsw.writeAttribute("class", "http-login-Button");
				xsw.writeAttribute("type", "button");
				xsw.writeAttribute("onClick", "document.getElementById(\"httpLoginFields\").disabled = true;  document.forms.httpLoginForm.logout.value='true'; document.getElementById(\"messageTd\").innerHTML=\""+ getStringWithPfx(i18n,"loggingOut")+"\"; document.forms.httpLoginForm.submit(); return false;");
				xsw.writeAttribute("value", getStringWithPfx(i18n,"do-logout"));
				xsw.writeEndElement();
			}
			
			xsw.writeEndElement();

			xsw.writeEndElement();
			xsw.writeEndElement();

			xsw.writeEndElement();
			xsw.writeEndElement();
			
			xsw.writeEndElement();

			// writeEndDocument closes the element still open (html); close does not close the
			// servlet stream, so flushBuffer then sends what is buffered.
			xsw.writeEndDocument();
			xsw.close();
			resp.flushBuffer();
		} catch (XMLStreamException e) {
			// Wrapped so that callers only see the servlet exception types.
			throw new ServletException("Error setting XML stream writer", e);
		}
	}


	/**
	 * A locale parameter in xs:language form overrides the locale the container derives from the
	 * request headers; for example, locale=de wins over an English Accept-Language.
	 */
	protected static Locale getRequestLocale(HttpServletRequest req) {
		Locale locale = req.getLocale();
		final String locale_s = req.getParameter("locale");
		if (locale_s!=null)
			locale = LocaleHelper.localeFromXsLanguage(locale_s);
		return locale;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A GET never attempts a login, so a missing login yields the 401 prompt (or 406) rather
		// than the 403 failure page.
		MFAState login = loginService.checkMFALogin(req);
		boolean fromOAuth = "true".equals(req.getParameter("oauth"));
		writeResponse(req, resp, login, false, getRequestLocale(req), null, fromOAuth);
	}



	/**
	 * Keeps the css parameter only if it is relative, or if it is http, https or scheme-less and on
	 * the given host (the request's). Anything else, including unparseable values, becomes null,
	 * and the page then uses the default stylesheet. The OAuth login pages use it too.
	 */
	public static String sameHostStylesheet(String css, String host) {
		if (css == null) {
			return null;
		}
		try {
			URI u = new URI(css);
			String scheme = u.getScheme();
			// A relative value such as "styles/site.css" has neither scheme nor authority and is
			// kept; a scheme-less "//host/x.css" has an authority and must pass the host check
			// below.
			if (scheme == null && u.getRawAuthority() == null) {
				return css;
			}
			if ((scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& u.getHost() != null && u.getHost().equalsIgnoreCase(host)) {
				return css;
			}
		} catch (URISyntaxException e) {
			log.info("Ignoring unparseable css parameter [{}].", css);
			return null;
		}
		log.info("Ignoring css parameter [{}] pointing to a foreign host.", css);
		return null;
	}

	/**
	 * Maps the login state to a status. No login gives 406 when checkPermission on the login URL
	 * fails, otherwise 403 after a POST and 401 after a GET. A login gives 200 when authenticated,
	 * 491 or 492 while a token or ephemeral OTP is pending, and 403 for any other state.
	 */
	protected void writeResponse(HttpServletRequest req, HttpServletResponse resp,
			MFAState login, boolean wasPost,
			Locale locale, String detailMessage, boolean fromOAuth) throws ServletException, IOException {
		final String css = sameHostStylesheet(req.getParameter("css"), req.getServerName());
		
		String pageToken = null;
		boolean allowSms = false;
		
		final int status;
		final String user;
		if (login == null) { 
			user = "";
			if (!loginService.checkPermission(req,loginService.getLoginUrl())) {
				status = HttpServletResponse.SC_NOT_ACCEPTABLE;
			} else { 
				if (wasPost)
					status = HttpServletResponse.SC_FORBIDDEN;
				else
					status = HttpServletResponse.SC_UNAUTHORIZED;
			}
		} else {
			user = login.getPrincipal().getName();
			if (login.getState() == MFAState.State.AUTHENTICATED)
				status = HttpServletResponse.SC_OK;
			else if (login.getState() == MFAState.State.TOKEN_PENDING) {
				status = SC_EXPECT_TOKEN_OTP;
				// The SMS button is offered only in the token step, and only when the service
				// allows it for this login.
				allowSms = loginService.mayReceiveEphemeralOtp(login);
			}else if (login.getState() == MFAState.State.EPHEMERAL_PENDING)
				status = SC_EXPECT_EPHEMERAL_OTP;
			else
				status = HttpServletResponse.SC_FORBIDDEN;
			// After a POST with a known login, the posted page token is sent back unchanged; in
			// every other case the page token service supplies one.
			if (wasPost) {
				pageToken = req.getParameter("pageToken");
			}
		}
		
		if (pageToken == null) {
			pageToken = pageTokenService.getPageToken(req);
		}
		
		// Locale and the filtered css are appended so the posted form keeps the same language and
		// stylesheet.
		String uri = req.getRequestURI();
		final String locale_s = req.getParameter("locale");
		if (locale_s != null) {
			uri = UrlHelper.appendQueryParameterToUrl(uri, "locale", locale_s);
		}
		if (css != null)
			uri = UrlHelper.appendQueryParameterToUrl(uri, "css", css);
		
		writeLoginForm(locale, uri, resp, css, loginService.isDoTimeZoneDetection(), user, pageToken, status, detailMessage, allowSms, fromOAuth);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		MFAState login = null;
		String detailMessage = null;
		// A logout skips the page token check and the login attempt. Login stays null and wasPost
		// is false, so the next page is the fresh 401 prompt.
		final String logout = req.getParameter("logout");
		boolean isLogout = "true".equals(logout);
		boolean fromOAuth = "true".equals(req.getParameter("oauth"));
		
		Locale locale = getRequestLocale(req);
		
		if (isLogout) {
			// The OR keeps fromOAuth true if either the form or the logout check reports an OAuth
			// origin.
			fromOAuth |= loginService.logoutCheckForOAuth(req);
		} else {
			try {
				final String pageToken = req.getParameter("pageToken");
				// If the token check fails, login stays null and the request is handled as a bad
				// login, including the delay below.
				if (pageTokenService.checkPageToken(req, pageToken)) {
					final String sendSms = req.getParameter("generateSmsOtp");
					final String tokenOtp = req.getParameter("tokenOtp");
					final String ephemeralOtp = req.getParameter("ephemeralOtp");
					// Fields are checked in this order, so an SMS request wins over any OTP or
					// password sent with it.
					if ("true".equals(sendSms)) {
						login = loginService.generateSmsToken(req, locale);
					} else if (tokenOtp != null) {
						login = loginService.checkTokenOtp(req, resp, tokenOtp, locale);						
					} else if (ephemeralOtp != null) {
						login = loginService.checkEphemeralOtp(req, resp, ephemeralOtp, locale);												
					} else {
						String user = req.getParameter("user");
						final String password = req.getParameter("password");
		
						final String domain;
						int slashIdx = Math.max(user.indexOf('/'), user.indexOf('\\'));
						if (slashIdx < 0) {
							int atIdx = user.indexOf('@');
							if (atIdx < 0)
								domain = loginService.getDefaultDomain();
							else {
								domain = user.substring(atIdx+1);
								user = user.substring(0, atIdx);
							}
						} else {
							domain = user.substring(0, slashIdx);
							user = user.substring(slashIdx+1);
						}
						
						final String tz_s = req.getParameter("timeZone");
						final TimeZone tz;
						// An empty value, as when the detection script did not run, passes null to
						// tryLogin; TimeZone.getTimeZone returns GMT for an unknown ID.
						if (tz_s == null || tz_s.isEmpty())
							tz = null;
						else
							tz = TimeZone.getTimeZone(tz_s);
		
						login = loginService.tryLogin(req, resp, domain, user, password, locale, tz);
					}
				}
			} catch (final RuntimeException e) {
				log.error("Caught exception during login", e);
				loginService.logout(req);
				login = null;
				Throwable cause = e.getCause();
				if (cause != null) {
					if (cause instanceof CertificateExpiredException)
						detailMessage = "valid-certificate-expired";
					else if (cause instanceof CertificateNotYetValidException)
						detailMessage = "no-valid-certificate";
				}
			} catch (final Throwable e) {
				log.error("Caught exception during login", e);
				loginService.logout(req);
				login = null;
			}
			if (login == null) {
				log.error("Bad login from [{}].", RequestHelper.getRealRemoteIP(req));
				// The timeout is in milliseconds, as Thread.sleep takes it, and zero or a negative
				// value disables the wait; an interrupt becomes an InterruptedIOException, so no
				// page is written.
				final long failureTimeout = loginService.getFailureTimeout();
				if (failureTimeout > 0) {
					try {
						Thread.sleep(failureTimeout);
					} catch (final InterruptedException ex) {
						throw new InterruptedIOException("Wait after HTTP login failure has been interupted.");
					}
				}
			}
		}
		
		// wasPost is false only for a logout, which turns a null login into 401 instead of 403.
		writeResponse(req, resp, login, ! isLogout, locale, detailMessage, fromOAuth);
	}


	public void setLoginService(DomainHttpLoginService loginService) {
		this.loginService = loginService;
	}
	
	public void setPageTokenService(PageTokenService pageTokenService) {
		this.pageTokenService = pageTokenService;
	}

	public void setI18nPrefix(String i18nPrefix) {
		this.i18nPrefix = i18nPrefix;
	}


	@Override
	public String getServletInfo() {
		return DomainLoginServlet.class.getSimpleName();
	}

}
