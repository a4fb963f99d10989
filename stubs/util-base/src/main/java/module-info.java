/** Stand-in for the maker's base utilities: security types, password hashing, Pair, service maps. */
module org.evdevia.util.base {
	requires org.apache.commons.codec;
	exports org.evdevia.util.sec;
	exports org.evdevia.util.lang;
	exports org.evdevia.util.osgi;
}
