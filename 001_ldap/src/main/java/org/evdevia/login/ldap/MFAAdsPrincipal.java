package org.evdevia.login.ldap;

import org.evdevia.util.sec.MFAPrincipal;

/**
 * A directory user with what a second factor needs: the mobile number and the token IDs, each null
 * when the directory lacks it.
 */
public class MFAAdsPrincipal extends AdsPrincipal implements MFAPrincipal {
	private final String mobileNumber;
	private final String[] tokenIds;

	public MFAAdsPrincipal(String user, String domain, String prettyName, String eMailAddress, String mobileNumber,
			String[] tokenIds) {
		super(user, domain, prettyName, eMailAddress);
		this.mobileNumber = mobileNumber;
		this.tokenIds = tokenIds;
	}

	@Override
	public String getMobileNumber() {
		return mobileNumber;
	}

	@Override
	public String[] getTokenIds() {
		return tokenIds;
	}
}
