/*
 * Holds one OAuth domain's settings as built by ConfigurationService.extractConfig: its name and
 * label, endpoint URIs, request parameters, options, app users and the credentials for user and
 * robot clients. Every field is final and set once in the constructor. The options set and the app
 * user map are kept as the references passed in. toString masks all three passwords so the object
 * can be logged, and isRobot decides whether a robot token supplier is published.
 */
package org.evdevia.login.oauth;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.EnumSet;
import java.util.Map;

public class DomainConfig {
	private final String domain;
	private final String label;

	private final String scope;
	private final String prompt;
	private final String accessType;
	private final String resource;
	private final String groupRoleResource;
	
	/**
	 * Any of these may be null. ConfigurationService requires the token URI or a configuration
	 * URI, and requires the other two only for client login.
	 */
	private final URI authorizationLocation;
	private final URI tokenLocation;
	private final URI userLocation;
	
	private final URI configurationLocation;
	/**
	 * Either configured explicitly or derived as /favicon.ico on the configuration or
	 * authorization host. It is null when neither host is known.
	 */
	private final URI faviconLocation;
	
	/**
	 * Null for robot-only domains. When present, it puts the domain into ConfigurationService's
	 * GUI list.
	 */
	private final PasswordAuthentication clientCredentials;
	private final EnumSet<ConfigOptions> options;
	private final Map<String, String> appUsers;
	
	private final RobotGrantType robotGrantType;
	private final String robotScope;
	private final PasswordAuthentication robotCredentials;
	/**
	 * Set only for the password robot grant type.
	 */
	private final PasswordAuthentication robotUserCredentials;
	
	public DomainConfig(String domain, 
			String label, 
			URI authorizationLocation, 
			URI tokenLocation, 
			URI userLocation,
			URI configurationLocation, 
			URI faviconLocation, 
			PasswordAuthentication clientCredentials, 
			String scope, 
			String prompt, 
			String accessType, 
			String resource,
			String groupRoleResource,
			EnumSet<ConfigOptions> options, 
			Map<String, String> appUsers,
			RobotGrantType robotGrantType, 
			String robotScope, 
			PasswordAuthentication robotCredentials, 
			PasswordAuthentication robotUserCredentials) {
		super();
		this.domain = domain;
		this.label = label;
		this.authorizationLocation = authorizationLocation;
		this.tokenLocation = tokenLocation;
		this.userLocation = userLocation;
		this.configurationLocation = configurationLocation;
		this.faviconLocation = faviconLocation;
		this.clientCredentials = clientCredentials;
		this.scope = scope;
		this.prompt = prompt;
		this.accessType = accessType;
		this.resource = resource;
		this.groupRoleResource = groupRoleResource;
		this.options = options;
		this.appUsers = appUsers;
		this.robotGrantType = robotGrantType;
		this.robotScope = robotScope;
		this.robotCredentials = robotCredentials;
		this.robotUserCredentials = robotUserCredentials;
	}
	
	public String getPrompt() {
		return prompt;
	}
	
	public String getAccessType() {
		return accessType;
	}

	public String getScope() {
		return scope;
	}

	public String getDomain() {
		return domain;
	}
	
	public String getLabel() {
		return label;
	}

	public String getResource() {
		return resource;
	}

	public String getGroupRoleResource() {
		return groupRoleResource;
	}

	public URI getAuthorizationLocation() {
		return authorizationLocation;
	}

	public URI getTokenLocation() {
		return tokenLocation;
	}

	public URI getUserLocation() {
		return userLocation;
	}

	public URI getConfigurationLocation() {
		return configurationLocation;
	}
	
	public URI getFaviconLocation() {
		return faviconLocation;
	}
	
	public EnumSet<ConfigOptions> getOptions() {
		return options;
	}

	public PasswordAuthentication getClientCredentials() {
		return clientCredentials;
	}
	
	public Map<String, String> getAppUsers() {
		return appUsers;
	}

	public RobotGrantType getRobotGrantType() {
		return robotGrantType;
	}

	public String getRobotScope() {
		return robotScope;
	}

	public PasswordAuthentication getRobotCredentials() {
		return robotCredentials;
	}
	
	public PasswordAuthentication getRobotUserCredentials() {
		return robotUserCredentials;
	}

	/**
	 * Keeps the user name and replaces the password with four asterisks. Null stays null.
	 */
	private static String formatPWAuth(PasswordAuthentication pw) {
		if (pw == null)
			return null;
		return pw.getUserName() + "/****";
	}
	
	@Override
	public String toString() {
		return "DomainConfig [domain=" + domain + ", label=" + label + ", scope=" + scope + ", prompt=" + prompt
				+ ", accessType=" + accessType + ", resource=" + resource + ", groupRoleResource=" + groupRoleResource
				+ ", authorizationLocation=" + authorizationLocation + ", tokenLocation=" + tokenLocation
				+ ", userLocation=" + userLocation 
				+ ", configurationLocation="
				+ configurationLocation + ", faviconLocation=" + faviconLocation + ", clientCredentials="
				+ formatPWAuth(clientCredentials) + ", options=" + options + ", appUsers=" + appUsers + ", robotGrantType=" + robotGrantType + ", robotScope="
				+ robotScope + ", robotCredentials=" + formatPWAuth(robotCredentials) + ", robotUserCredentials=" + formatPWAuth(robotUserCredentials) 
				+ "]";
	}

	/**
	 * Requires both a grant type and robot client credentials. A domain with a robotClientId but
	 * no password, or with no grant type, is therefore not a robot.
	 */
	public boolean isRobot() {
		return robotGrantType != null && robotCredentials != null;
	}
}
