/*
 * Adapts login backends held in a ServiceMap to TestLoginService: each call looks up the backend
 * by mechanism key, forwards the remaining arguments, and copies any returned principals or groups
 * into DTOs. setServiceMap must run before any other method, or the lookups fail with a
 * NullPointerException.
 */
package org.evdevia.login.testpad;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.util.osgi.ServiceMap;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;

public class TestLoginServiceImpl implements TestLoginService {
	private ServiceMap serviceMap;

	/**
	 * Throws ClassCastException if the service stored under this key is not a
	 * DomainPasswordLoginService.
	 */
	protected DomainPasswordLoginService getLoginService(String mechanism) {
		return (DomainPasswordLoginService) serviceMap.getService(mechanism);
	}

	@Override
	public List<String> getLoginMechanisms() {
		// The mechanism names accepted by every other method are exactly these ServiceMap keys.
		return serviceMap.getServiceKeys();
	}

	@Override
	public int getSupportedFeatures(String mechanism, String domain) {
		return getLoginService(mechanism).getSupportedFeatures(domain);
	}

	@Override
	public String getDefaultDomain(String mechanism) {
		return getLoginService(mechanism).getDefaultDomain();
	}

	@Override
	public PrincipalDTO tryLogin(String mechanism, String domain, String username, String password) {
		Principal p = getLoginService(mechanism).tryLogin(domain, username, password);
		if (p == null)
			return null;
		return new PrincipalDTO(p);
	}

	@Override
	public void changePassword(String mechanism, String domain, String username, String oldPassword, String newPassword) {
		getLoginService(mechanism).changePassword(domain, username, oldPassword, newPassword);
	}

	@Override
	public void sendPassword(String mechanism, String domain, String username) {
		getLoginService(mechanism).sendPassword(domain, username);
	}

	@Override
	public PrincipalDTO searchUser(String mechanism, String domain, String username) {
		Principal p = getLoginService(mechanism).searchUser(domain, username);
		if (p == null)
			return null;
		return new PrincipalDTO(p);
	}

	@Override
	public void deactivateUser(String mechanism, String domain, String username, String reason) {
		getLoginService(mechanism).deactivateUser(domain, username, reason);
	}

	@Override
	public List<GroupDTO> getGroups(String mechanism, String domain, String username) {
		DomainPasswordLoginService svc = getLoginService(mechanism);
		// The backend lookup runs before this check, so an empty username still needs a valid
		// mechanism; null or "" then yields null rather than an empty list.
		if (username == null || username.length() == 0)
			return null;
		List<DomainGroup> groups = svc.getGroups(domain, username);
		// A null from the backend passes through as null, while an empty list gives an empty
		// result.
		if (groups == null)
			return null;
		List<GroupDTO> ret = new ArrayList<GroupDTO>(groups.size());
		// Each DomainGroup is read as a Group, so GroupDTO copies its members one level deep.
		for (Group g : groups)
			ret.add(new GroupDTO(g));
		return ret;
	}

	public void setServiceMap(ServiceMap serviceMap) {
		this.serviceMap = serviceMap;
	}

	@Override
	public List<PrincipalDTO> getGroupMembers(String mechanism, String domain, String groupname) {
		DomainPasswordLoginService svc = getLoginService(mechanism);
		// Same order as getGroups: lookup first, then a null or empty group name returns null.
		if (groupname == null || groupname.length() == 0)
			return null;
		List<DomainPrincipal> members = svc.getGroupMembers(domain, groupname);
		if (members == null)
			return null;
		List<PrincipalDTO> ret = new ArrayList<PrincipalDTO>(members.size());
		for (Principal p : members)
			ret.add(new PrincipalDTO(p));
		return ret;
	}

}
