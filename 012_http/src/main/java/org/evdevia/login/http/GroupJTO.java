package org.evdevia.login.http;

/**
 * A group as the controller sends it in JSON: {"group", "prettyName", "domain"}.
 */
public class GroupJTO {
	private String group;
	private String prettyName;
	private String domain;

	/** Fills a missing domain with the requested one and a missing pretty name with the group. */
	public void checkOptionalMembers(String requestedDomain) {
		if (domain == null)
			domain = requestedDomain;
		if (prettyName == null)
			prettyName = group;
	}

	public String getGroup() {
		return group;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public String getDomain() {
		return domain;
	}
}
