module org.evdevia.login.adapter.http {
	exports org.evdevia.login.adapter.http;
	exports org.evdevia.login.adapter.http.i18n;

	requires jakarta.servlet;
	requires java.xml;
	requires org.evdevia.fancymail.server;
	requires org.evdevia.svc.api;
	requires org.evdevia.util.aop;
	requires org.evdevia.util.base;
	requires org.evdevia.util.http;
	requires org.slf4j;

	// Registers the HTTP login component so the service loader can discover and start it.
	provides org.evdevia.svc.api.Component with org.evdevia.login.adapter.http.HttpLoginComponent;
}
