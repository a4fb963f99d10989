module org.evdevia.login.auth.annotations {
	requires org.aopalliance;
	requires org.evdevia.util.http;
	requires org.slf4j;

	// Only these two packages are visible to other modules.
	exports org.evdevia.login.authorization.context;
	exports org.evdevia.login.authorization.annotations;
}
