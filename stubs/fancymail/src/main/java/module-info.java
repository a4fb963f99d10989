/** Stand-in for the maker's fancymail server: its API, and a spool folder in place of sending. */
module org.evdevia.fancymail.server {
	exports org.evdevia.fancymail.server.api;

	requires org.evdevia.svc.api;
	requires org.slf4j;

	provides org.evdevia.svc.api.Component with org.evdevia.fancymail.server.spool.SpoolFancyMailComponent;
}
