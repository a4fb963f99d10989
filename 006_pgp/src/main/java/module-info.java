/**
 * Declares the PGP module: it needs SLF4J logging, needs Commons CLI only at compile time, and
 * exports seven packages.
 */
module org.evdevia.login.pgp {
	requires org.slf4j;
	requires static org.apache.commons.cli;
	exports org.evdevia.login.pgp;
	exports org.evdevia.login.pgp.stream;
	exports org.evdevia.login.pgp.enc;
	exports org.evdevia.login.pgp.helper;
	exports org.evdevia.login.pgp.gpg;
	exports org.evdevia.login.pgp.sub;
	exports org.evdevia.login.pgp.sign;
}
