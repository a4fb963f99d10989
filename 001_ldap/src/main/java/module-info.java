/**
 * Exports the LDAP login package and registers LdapLoginComponent as its Component service
 * provider.
 */
module org.evdevia.login.ldap {
	exports org.evdevia.login.ldap;
	
	requires java.naming;
	requires org.evdevia.svc.api;
	requires org.evdevia.util.base;
	requires org.slf4j;
	
	provides org.evdevia.svc.api.Component with org.evdevia.login.ldap.LdapLoginComponent;
}
