/*
 * Implements DomainPasswordLoginService by passing each domain-scoped call, with its arguments
 * unchanged, to the delegate the ConfigurationService holds for that domain. The default domain
 * and the domain list come straight from the ConfigurationService. The lookup runs on every call,
 * so a delegate bound or unbound between calls takes effect on the next call.
 */
package org.evdevia.login.broker;

import java.util.List;

import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;

/**
 * Hands each call on to the login service that covers its domain. Where no service covers the
 * domain, lookups give null, features 0, and the other operations do nothing.
 */
public class BrokerDomainPasswordLoginService implements DomainPasswordLoginService {
	private final ConfigurationService configurationService;

	public BrokerDomainPasswordLoginService(ConfigurationService configurationService) {
		// The ConfigurationService is the one BrokerLoginComponent binds delegates into; this
		// reference is the only state this object holds.
		this.configurationService = configurationService;
	}

	@Override
	public DomainPrincipal tryLogin(String domain, String userName, String password) {
		// No delegate is cached, so two calls for the same domain may reach different services if
		// the bindings change in between.
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		return svc == null ? null : svc.tryLogin(domain, userName, password);
	}

	@Override
	public String getDefaultDomain() {
		return configurationService.getDefaultDomain();
	}

	@Override
	public List<String> getDomains() {
		return configurationService.getDomains();
	}

	@Override
	public void changePassword(String domain, String userName, String oldPassword, String newPassword) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		// Void operations on an uncovered domain return normally, so a caller cannot tell them
		// from a success.
		if (svc != null)
			svc.changePassword(domain, userName, oldPassword, newPassword);
	}

	@Override
	public void deactivateUser(String domain, String userName, String reason) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		if (svc != null)
			svc.deactivateUser(domain, userName, reason);
	}

	@Override
	public List<DomainGroup> getGroups(String domain, String userName) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		return svc == null ? null : svc.getGroups(domain, userName);
	}

	@Override
	public List<DomainPrincipal> getGroupMembers(String domain, String groupName) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		return svc == null ? null : svc.getGroupMembers(domain, groupName);
	}

	@Override
	public int getSupportedFeatures(String domain) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		return svc == null ? 0 : svc.getSupportedFeatures(domain);
	}

	@Override
	public DomainPrincipal searchUser(String domain, String userName) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		return svc == null ? null : svc.searchUser(domain, userName);
	}

	@Override
	public void sendPassword(String domain, String userName) {
		DomainPasswordLoginService svc = configurationService.getLoginService(domain);
		if (svc != null)
			svc.sendPassword(domain, userName);
	}
}
