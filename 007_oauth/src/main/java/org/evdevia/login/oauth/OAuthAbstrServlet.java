/*
 * Base for the OAuth servlets. It shares one XML output factory and the request-locale lookup, and
 * holds services that are injected through setters after construction, so they are null until the
 * setters run.
 */
package org.evdevia.login.oauth;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;

import org.evdevia.util.http.LocaleHelper;

public abstract class OAuthAbstrServlet extends HttpServlet {
	private static final long serialVersionUID = 3065823382387713495L;

	protected static final String XHTML_NS_URI = "http://www.w3.org/1999/xhtml";

	/**
	 * Created once when the class loads. With namespace repairing on, writers add namespace
	 * declarations themselves, such as the one for XHTML_NS_URI.
	 */
	protected static final XMLOutputFactory xmlOutputFactory;

	static {
		xmlOutputFactory = XMLOutputFactory.newFactory();
		xmlOutputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", true);
	}

	protected AuthStateCache	authStateCache;
	protected ConfigurationService	configurationService;
	protected OAuthHttpClient	oauthHttpClient;
	protected OAuthHttpLoginService	oauthHttpLoginService;

	public OAuthAbstrServlet() {
		super();
	}

	/**
	 * A "locale" request parameter, converted by LocaleHelper, overrides the locale the request
	 * reports. Without that parameter, req.getLocale() is returned unchanged.
	 */
	protected static Locale getRequestLocale(HttpServletRequest req) {
		Locale locale = req.getLocale();
		final String locale_s = req.getParameter("locale");
		if (locale_s != null) {
			locale = LocaleHelper.localeFromXsLanguage(locale_s);
		}
		return locale;
	}

	public void setAuthStateCache(AuthStateCache authStateCache) {
		this.authStateCache = authStateCache;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setOauthHttpClient(OAuthHttpClient oauthHttpClient) {
		this.oauthHttpClient = oauthHttpClient;
	}

	public void setOauthHttpLoginService(final OAuthHttpLoginService oauthHttpLoginService) {
		this.oauthHttpLoginService = oauthHttpLoginService;
	}
}
