/** Stand-in for the maker's org.evdevia.util.aop module. */
module org.evdevia.util.aop {
	exports org.evdevia.util.aop;
	exports org.evdevia.util.aop.i18n;
}
