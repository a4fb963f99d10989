/*
 * Declares the lookup that hands out a per-domain, per-user group info bucket.
 */
package org.evdevia.login.ldap;

public interface GroupInfoCache {
	public GroupInfo getGroupInfo(String domain, String userName, long expiry);
}
