/**
 * Exports the library's JSON, JWT, U2F, COSE, WebAuthn, Bouncy Castle and common packages, opens
 * the JWT and U2F packages to Jackson databind for reflective binding, and passes Jackson core and
 * databind on to modules that read this one.
 */
module org.evdevia.login.jbo {
	exports org.evdevia.login.jbo.json;
	exports org.evdevia.login.jbo.u2f.json;
	exports org.evdevia.login.jbo.jwt;
	exports org.evdevia.login.jbo.u2f;
	exports org.evdevia.login.jbo.cose;
	exports org.evdevia.login.jbo.webauthn;
	exports org.evdevia.login.jbo.u2f.impl;
	exports org.evdevia.login.jbo.bc;
	exports org.evdevia.login.jbo.common;

	opens org.evdevia.login.jbo.jwt to com.fasterxml.jackson.databind;
	opens org.evdevia.login.jbo.u2f to com.fasterxml.jackson.databind;
	
	requires transitive com.fasterxml.jackson.core;
	requires transitive com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.dataformat.cbor;
	requires org.bouncycastle.lts.prov;
	requires org.slf4j;
	
}
