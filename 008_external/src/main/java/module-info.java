/**
 * Declares the external login module, which exports its login package and registers
 * ExternalLoginComponent as a provider of the Component service.
 */
module org.evdevia.login.external {
    requires jakarta.servlet;
    requires org.apache.commons.text;
    requires org.evdevia.svc.api;
    requires org.evdevia.util.base;
    requires org.evdevia.util.http;
    requires org.evdevia.util.sched;
    requires org.slf4j;
    exports org.evdevia.login.external;
    provides org.evdevia.svc.api.Component with org.evdevia.login.external.ExternalLoginComponent;
}
