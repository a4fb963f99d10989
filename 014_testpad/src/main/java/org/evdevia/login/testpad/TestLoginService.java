/*
 * Test-facing login operations, each naming a login mechanism that selects the backend, then
 * usually a domain and a user or group name, and returning PrincipalDTO or GroupDTO copies instead
 * of raw principals.
 */
package org.evdevia.login.testpad;

import java.util.List;

public interface TestLoginService {
	List<String> getLoginMechanisms();
	int getSupportedFeatures(String mechanism, String domain);
	String getDefaultDomain(String mechanism);
	/**
	 * In TestLoginServiceImpl a null result means the backend returned no principal, and no
	 * exception is raised for it.
	 */
	PrincipalDTO tryLogin(String mechanism, String domain, String username, String password);
	void changePassword(String mechanism, String domain, String username, String oldPassword, String newPassword);
	void sendPassword(String mechanism, String domain, String username);
	PrincipalDTO searchUser(String mechanism, String domain, String username);
	void deactivateUser(String mechanism, String domain, String username, String reason);
	List<GroupDTO> getGroups(String mechanism, String domain, String username);
	List<PrincipalDTO> getGroupMembers(String mechanism, String domain, String groupname);
}
