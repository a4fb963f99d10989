/** Stand-in for the maker's host program: loads each Component from the module path and starts it. */
module org.evdevia.svc.host {
	exports org.evdevia.svc.host;

	requires org.evdevia.svc.api;
	requires org.eclipse.jetty.server;
	requires org.eclipse.jetty.util;
	requires org.eclipse.jetty.ee10.servlet;
	requires jakarta.servlet;
	requires org.slf4j;

	uses org.evdevia.svc.api.Component;
}
