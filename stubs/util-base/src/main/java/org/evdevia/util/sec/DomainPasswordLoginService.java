package org.evdevia.util.sec;

import java.util.List;

/** Stand-in: password login and user/group lookup for one or more login domains. */
public interface DomainPasswordLoginService {
	DomainPrincipal tryLogin(String domain, String userName, String password);

	String getDefaultDomain();

	List<String> getDomains();

	void changePassword(String domain, String userName, String oldPassword, String newPassword);

	void deactivateUser(String domain, String userName, String reason);

	List<DomainGroup> getGroups(String domain, String userName);

	List<DomainPrincipal> getGroupMembers(String domain, String groupName);

	int getSupportedFeatures(String domain);

	DomainPrincipal searchUser(String domain, String userName);

	void sendPassword(String domain, String userName);
}
