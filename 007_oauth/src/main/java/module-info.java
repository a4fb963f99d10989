/**
 * Declares the OAuth login module. It exports its API, implementation and i18n packages and passes
 * the svc.api and util.base modules on to its readers transitively.
 */
module org.evdevia.login.oauth {
	requires com.fasterxml.jackson.core;
	requires jakarta.servlet;
	requires java.net.http;
	requires java.xml;
	requires org.evdevia.login.adapter.http;
	requires org.evdevia.login.htpasswd.jaas;
	requires org.evdevia.login.jbo;
	requires transitive org.evdevia.svc.api;
	requires org.evdevia.util.aop;
	requires transitive org.evdevia.util.base;
	requires org.evdevia.util.http;
	requires org.evdevia.util.sched;
	requires org.slf4j;

	exports org.evdevia.login.oauth.i18n;
	exports org.evdevia.login.oauth;
	exports org.evdevia.login.oauth.impl;

	// Lets ServiceLoader find OAuthLoginComponent as a provider of Component.
	provides org.evdevia.svc.api.Component with org.evdevia.login.oauth.OAuthLoginComponent;
}
