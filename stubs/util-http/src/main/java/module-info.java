/** Stand-in for the maker's HTTP utility module, holding only what this project calls. */
module org.evdevia.util.http {
}
