/**
 * Names the htpasswd JAAS module, its single exported package and the libraries it reads with.
 */
module org.evdevia.login.htpasswd.jaas {
	requires org.apache.commons.codec;
	requires org.slf4j;
	requires com.fasterxml.jackson.databind;
	
	exports org.evdevia.login.htpasswd.jaas;
	requires jbcrypt;
}
