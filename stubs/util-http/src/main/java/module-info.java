/** Stand-in for the maker's HTTP utilities module. */
module org.evdevia.util.http {
	exports org.evdevia.util.http;
	exports org.evdevia.util.http.sec;

	requires transitive jakarta.servlet;
}
