/*
 * Builds domains and their robot credential suppliers in plain Java by wiring the objects together
 * by hand. One instance owns a single HTTP client, token validator and clock, and every
 * DomainBuilder it creates passes these same objects into each DomainManager. Typical use is
 * build(domain), then chained setters, then build() on the builder, then getCredentialsSupplier()
 * on the resulting Domain. DomainBuilder and Domain are inner classes with private constructors,
 * so they can only be obtained through an owning instance.
 */
package org.evdevia.login.oauth;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.time.Clock;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.evdevia.login.oauth.impl.JWTokenValidator;
import org.evdevia.login.oauth.impl.OAuthHttpClientImpl;
import org.evdevia.util.sec.OAuthCredentials;

public class NoOsgi {
	private OAuthHttpClientImpl oAuthHttpClient = new OAuthHttpClientImpl();
	private JWTokenValidator tokenValidator = new JWTokenValidator();
	private Clock clock = Clock.systemDefaultZone();

	public NoOsgi() {
		super();
	}
	
	/**
	 * Also pushes the clock into the shared client and validator. Domains already built keep the
	 * clock they were given, so call this before building.
	 */
	public void setClock(final Clock clock) {
		this.clock = clock;
		oAuthHttpClient.setClock(clock);
		tokenValidator.setClock(clock);
	}
	
	/**
	 * Collects one domain's settings; nothing is checked until DomainConfig receives them in
	 * build().
	 */
	public class DomainBuilder {
		private final String domain;
		private String label;
		private String scope;
		private String prompt;
		private String accessType;
		private String resource;
		private URI authorizationLocation;
		private URI tokenLocation;
		private URI userLocation;
		private URI configurationLocation;
		private URI faviconLocation;

		private PasswordAuthentication clientCredentials;
		private String groupRoleResource;
		
		private DomainBuilder(String domain) {
			super();
			this.domain = domain;
		}
		
		public DomainBuilder label(final String label) {
			this.label = label;
			return this;
		}

		public DomainBuilder scope(final String scope) {
			this.scope = scope;
			return this;
		}

		public DomainBuilder prompt(final String prompt) {
			this.prompt = prompt;
			return this;
		}

		public DomainBuilder accessType(final String accessType) {
			this.accessType = accessType;
			return this;
		}

		public DomainBuilder resource(final String resource) {
			this.resource = resource;
			return this;
		}

		public DomainBuilder authorizationLocation(final URI authorizationLocation) {
			this.authorizationLocation = authorizationLocation;
			return this;
		}

		public DomainBuilder tokenLocation(final URI tokenLocation) {
			this.tokenLocation = tokenLocation;
			return this;
		}

		public DomainBuilder userLocation(final URI userLocation) {
			this.userLocation = userLocation;
			return this;
		}

		public DomainBuilder configurationLocation(final URI configurationLocation) {
			this.configurationLocation = configurationLocation;
			return this;
		}

		public DomainBuilder faviconLocation(final URI faviconLocation) {
			this.faviconLocation = faviconLocation;
			return this;
		}

		public DomainBuilder clientCredentials(final PasswordAuthentication clientCredentials) {
			this.clientCredentials = clientCredentials;
			return this;
		}
		
		public DomainBuilder clientCredentials(final String userName, final String password) {
			// A null password throws NullPointerException here, in both this overload and the
			// robot ones below.
			return clientCredentials(new PasswordAuthentication(userName, password.toCharArray()));
		}

		public DomainBuilder groupRoleResource(final String groupRoleResource) {
			this.groupRoleResource = groupRoleResource;
			return this;
		}

		/**
		 * Each option is stored once; adding the same option again has no effect because this is
		 * an EnumSet.
		 */
		private EnumSet<ConfigOptions> options = EnumSet.noneOf(ConfigOptions.class);
		
		public DomainBuilder option(final ConfigOptions option) {
			options.add(option);
			return this;
		}

		private Map<String, String> appUsers = new HashMap<>();
		private String robotScope;
		
		/**
		 * A later call with the same app id replaces the earlier JAAS user.
		 */
		public DomainBuilder appUser(final String oAuthAppId, final String jaasUser) {
			appUsers.put(oAuthAppId, jaasUser);
			return this;
		}

		public DomainBuilder robotScope(String robotScope) {
			this.robotScope = robotScope;
			return this;
		}

		/**
		 * Defaults to client_credentials. Whichever of robotClientCredentials or robotPassword is
		 * called last decides the grant type.
		 */
		private RobotGrantType robotGrantType = RobotGrantType.client_credentials;
		private PasswordAuthentication robotCredentials;
		private PasswordAuthentication robotUserCredentials;
		
		public DomainBuilder robotClientCredentials() {
			robotGrantType = RobotGrantType.client_credentials;
	    return this;
		}

		public DomainBuilder robotPassword() {
			robotGrantType = RobotGrantType.password;
	    return this;
		}

		public DomainBuilder robotCredentials(final PasswordAuthentication robotCredentials) {
			this.robotCredentials = robotCredentials;
	    return this;
		}
		
		/**
		 * Allowed only after robotPassword(); otherwise it throws IllegalStateException. Switching
		 * back with robotClientCredentials afterwards leaves the stored value in place.
		 */
		public DomainBuilder robotUserCredentials(final PasswordAuthentication robotUserCredentials) {
			if (robotGrantType != RobotGrantType.password)
				throw new IllegalStateException();
			this.robotUserCredentials = robotUserCredentials;
	    return this;
		}
		
		public DomainBuilder robotCredentials(final String userName, final String password) {
			return robotCredentials(new PasswordAuthentication(userName, password.toCharArray()));
		}

		public DomainBuilder robotUserCredentials(final String userName, final String password) {
			return robotUserCredentials(new PasswordAuthentication(userName, password.toCharArray()));
		}
		
		/**
		 * Each call creates a new DomainManager, so two builds give separate caches and separate
		 * credential suppliers. Both still share this instance's client, validator and clock.
		 */
		public Domain build() {
			DomainConfig domainConfig = new DomainConfig(domain, label, authorizationLocation, tokenLocation, 
					userLocation, configurationLocation, faviconLocation, clientCredentials, scope, prompt, accessType, 
					resource, groupRoleResource, options, appUsers, robotGrantType, robotScope, 
					robotCredentials, robotUserCredentials);
			
			DomainManager domainManager = new DomainManager(domainConfig, clock, oAuthHttpClient, tokenValidator);
			return new Domain(domainManager);
		}

	}
	
	/**
	 * Exposes only the robot credentials supplier. DomainManager throws IllegalStateException when
	 * the domain config does not report a robot domain.
	 */
	public final class Domain {
		private final DomainManager domainManager;
		
		private Domain(DomainManager domainManager) {
			super();
			this.domainManager = domainManager;
		}
		
		public Supplier<? extends OAuthCredentials> getCredentialsSupplier() {
			return domainManager.getCredentialsSupplier();
		}
	}
	
	public DomainBuilder build(final String domain) {
		return new DomainBuilder(domain);
	}
}
