package org.evdevia.login.external;

import org.evdevia.svc.api.ConfigWrapper;

/**
 * The request headers in which the TLS front end passes the client certificate's subject DN,
 * issuer DN and serial (hex), and whether X.509 is the main login method, so that requests
 * without a certificate are errors rather than expected.
 */
public final class GlobalConfig {
	public static final String DEFAULT_SUBJECT_DN_HEADER = "X-SSL-Client-S-DN";
	public static final String DEFAULT_ISSUER_DN_HEADER = "X-SSL-Client-I-DN";
	public static final String DEFAULT_SERIAL_HEADER = "X-SSL-Client-Serial";

	private final String subjectDnHeader;
	private final String issuerDnHeader;
	private final String serialHeader;
	private final boolean mainLoginMethod;

	private GlobalConfig(String subjectDnHeader, String issuerDnHeader, String serialHeader, boolean mainLoginMethod) {
		this.subjectDnHeader = subjectDnHeader;
		this.issuerDnHeader = issuerDnHeader;
		this.serialHeader = serialHeader;
		this.mainLoginMethod = mainLoginMethod;
	}

	public static GlobalConfig ofDefault() {
		return new GlobalConfig(DEFAULT_SUBJECT_DN_HEADER, DEFAULT_ISSUER_DN_HEADER, DEFAULT_SERIAL_HEADER, true);
	}

	public static GlobalConfig ofConfig(ConfigWrapper config) {
		return new GlobalConfig(config.getString("subjectDnHeader", DEFAULT_SUBJECT_DN_HEADER),
				config.getString("issuerDnHeader", DEFAULT_ISSUER_DN_HEADER),
				config.getString("serialHeader", DEFAULT_SERIAL_HEADER),
				config.getBoolean("mainLoginMethod", true));
	}

	public String getSubjectDnHeader() {
		return subjectDnHeader;
	}

	public String getIssuerDnHeader() {
		return issuerDnHeader;
	}

	public String getSerialHeader() {
		return serialHeader;
	}

	public boolean isMainLoginMethod() {
		return mainLoginMethod;
	}
}
