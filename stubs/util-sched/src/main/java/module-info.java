/** Stand-in for the maker's scheduling module. */
module org.evdevia.util.sched {
	exports org.evdevia.util.sched;
}
