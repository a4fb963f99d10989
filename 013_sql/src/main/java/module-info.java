/**
 * Exports the SQL login package, requires the MariaDB and PostgreSQL JDBC drivers, and offers
 * SQLLoginComponent to ServiceLoader as a Component.
 */
module org.evdevia.login.sql {
	exports org.evdevia.login.sql;

	requires java.sql;
	requires org.evdevia.svc.api;
	requires org.evdevia.util.aop;
	requires org.evdevia.util.base;
	requires org.mariadb.jdbc;
	requires org.postgresql.jdbc;
	requires org.slf4j;
	requires osgi.cmpn;

	provides org.evdevia.svc.api.Component with org.evdevia.login.sql.SQLLoginComponent;
}
