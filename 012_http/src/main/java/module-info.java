module org.evdevia.login.http {
	exports org.evdevia.login.http;
	// gson fills UserJTO and GroupJTO through their private fields.
	opens org.evdevia.login.http to com.google.gson;

	requires com.google.gson;
	requires org.evdevia.svc.api;
	requires org.evdevia.util.base;
	requires org.evdevia.util.http;
	requires org.slf4j;

	provides org.evdevia.svc.api.Component with org.evdevia.login.http.HttpPasswordLoginComponent;
}
