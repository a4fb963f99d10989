module org.evdevia.login.auth.annotations {
	requires aopalliance;
	requires org.evdevia.util.http;
	requires org.slf4j;

	// Only this package is visible to other modules.
	exports org.evdevia.login.authorization.annotations;
}
