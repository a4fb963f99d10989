/**
 * Registers JaasLoginComponent as an org.evdevia.svc.api.Component service provider.
 */
module org.evdevia.login.jaas {
	requires org.evdevia.util.base;
	requires org.evdevia.svc.api;
	requires org.slf4j;
	requires org.evdevia.login.htpasswd.jaas;
	exports org.evdevia.login.jaas;
	provides org.evdevia.svc.api.Component with org.evdevia.login.jaas.JaasLoginComponent;
}
