package org.evdevia.login.http;

/**
 * A user as the controller sends it in JSON: {"user", "prettyName", "domain", "eMailAddress"}.
 */
public class UserJTO {
	private String user;
	private String prettyName;
	private String domain;
	private String eMailAddress;

	/** Fills a missing domain with the requested one and a missing pretty name with the user. */
	public void checkOptionalMembers(String requestedDomain) {
		if (domain == null)
			domain = requestedDomain;
		if (prettyName == null)
			prettyName = user;
	}

	public String getUser() {
		return user;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public String getDomain() {
		return domain;
	}

	public String getEMailAddress() {
		return eMailAddress;
	}
}
