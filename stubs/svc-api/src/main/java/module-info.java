/** Stand-in for the maker's service API: the component, registry and configuration types this project calls. */
module org.evdevia.svc.api {
	exports org.evdevia.svc.api;
}
