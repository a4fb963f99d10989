/*
 * Authenticates requests from client certificate details passed in request headers, whose names
 * come from the global settings. parseCertRef reads subject DN, issuer DN and serial. checkLogin
 * finds the matching issuer configuration, applies its blacklist and CRL, and returns the subject
 * as an X500Principal. checkPermission allows the login URL and, for context URLs, checks the
 * subject header against that context's whitelist. Whether this is the main login method only
 * changes how loudly missing subjects and unknown issuers are logged.
 */
package org.evdevia.login.external;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509HttpLoginService implements HttpLoginService {
	private static final Logger log = LoggerFactory.getLogger(X509HttpLoginService.class);

	/**
	 * Resolves to "/ext-login/org.evdevia.login.x509/ctx/".
	 */
	public static final String CTX_URL_PREFIX = "/ext-login/" + ExternalLoginComponent.SERVICE_KEY + "/ctx/";

	private final ConfigurationService configurationService;

	public X509HttpLoginService(final ConfigurationService configurationService) {
		super();
		this.configurationService = configurationService;
	}

	/**
	 * Colons are stripped and the rest is read as hexadecimal, e.g. "01:00" becomes "0100", which
	 * is 256; non-hex input throws NumberFormatException.
	 */
	public static final BigInteger parseClientSerial(final String serial) {
		return new BigInteger(serial.replace(":",""), 16);
	}

	protected X509CertRef parseCertRef(final HttpServletRequest request) {
		final GlobalConfig gc = configurationService.getGlobalConfig();

		final String subjectDn = request.getHeader( gc.getSubjectDnHeader() );
		final String issuerDn = request.getHeader( gc.getIssuerDnHeader() );
		final String serialString = request.getHeader( gc.getSerialHeader() );
		// A missing subject header is logged as an error only when this is the main login method.
		if (subjectDn == null) {
			if (gc.isMainLoginMethod()) {
				log.error("Missing Subject DN in request to [{}]", RequestHelper.describeRequest(request));
			}
			return null;
		}
		if (!gc.isMainLoginMethod()) {
			log.info("Found Subject DN in request to [{}]", RequestHelper.describeRequest(request));
		}
		if (issuerDn == null) {
			log.error("Missing Issuer DN in request to [{}]", RequestHelper.describeRequest(request));
			return null;
		}
		if (serialString == null) {
			log.error("Missing Serial in request to [{}]", RequestHelper.describeRequest(request));
			return null;
		}

		final BigInteger serial;
		try {
			serial = parseClientSerial(serialString);				
		} catch (NumberFormatException e) {
			log.error("Malformatted serial number [{}] in request to [{}]", serialString, RequestHelper.describeRequest(request));
			return null;
		}

		// The issuer DN stays the raw header string, so it must equal a configured "dn" exactly.
		return new X509CertRef(subjectDn, issuerDn, serial);
	}

	@Override
	public String getLoginUrl() {
		return "/ext-login/" + ExternalLoginComponent.SERVICE_KEY + "/login";
	}

	@Override
	public Principal checkLogin(final HttpServletRequest request) {
		final GlobalConfig gc = configurationService.getGlobalConfig();
		final X509CertRef ref = parseCertRef(request);
		if (ref == null)
			return null;

		final IssuerConfig issuerConfig = configurationService.getIssuerConfig(ref.getIssuerDn());
		if (issuerConfig == null) {
			if (gc.isMainLoginMethod()) {
				log.error("Request with certificate [{}] to [{}] refers to an unknown issuer DN.", ref,
						RequestHelper.describeRequest(request));
			} else {
				log.info("Request with certificate [{}] to [{}] refers to an unknown issuer DN.", ref,
						RequestHelper.describeRequest(request));
			}
			return null;
		}

		// Returns false for a blacklisted subject, a revoked serial, or a CRL that is configured
		// but not loaded.
		if (!issuerConfig.checkCertStatus(ref))
			return null;

		log.info("Got request with certificate [{}] to [{}]", ref, RequestHelper.describeRequest(request));
		try {
			// The X500Principal constructor throws IllegalArgumentException for a DN it cannot
			// parse.
			return new X500Principal(ref.getSubjectDn());
		} catch (IllegalArgumentException e) {
			log.error("Request with certificate [{}] to [{}] contains a malformatted subject DN.", ref,
					RequestHelper.describeRequest(request));
			if (log.isDebugEnabled())
				log.debug("Detailed IAE for malformatted subject DN", e);
		}
		return null;
	}

	@Override
	public List<? extends Principal> checkLoginGroups(final HttpServletRequest request) {
		// This service supplies no group principals.
		return null;
	}

	@Override
	public Locale getLocale(final HttpServletRequest request) {
		return request.getLocale();
	}

	@Override
	public TimeZone getTimeZone(final HttpServletRequest request) {
		return TimeZone.getDefault();
	}

	@Override
	public boolean checkPermission(final HttpServletRequest request, final String context) {
		// The login URL is always allowed. For "/ext-login/org.evdevia.login.x509/ctx/admin", the
		// context looked up is "admin".
		if (context.equals(getLoginUrl()))
			return true;
		// The whitelist holds exact DN strings, compared with the raw subject header. Unknown
		// contexts and all other URLs fall through to false.
		if (context.startsWith(CTX_URL_PREFIX)) {
			final String ctx = context.substring(CTX_URL_PREFIX.length());
			final Set<String> wl = configurationService.getWhiteList(ctx);
			if (wl != null) {
				final String subjectDn = request.getHeader(configurationService.getGlobalConfig().getSubjectDnHeader());
				return wl.contains(subjectDn);
			}
		}
		return false;
	}

	@Override
	public void logout(final HttpServletRequest request) {
		log.info("X.509 logout is not implemented.");
	}
}
