/**
 * Declares the broker module, exporting its package and providing BrokerLoginComponent as a
 * Component.
 */
module org.evdevia.login.broker {
	exports org.evdevia.login.broker;

	requires org.evdevia.svc.api;
	requires org.evdevia.util.base;
	requires osgi.cmpn;
	requires org.slf4j;

	provides org.evdevia.svc.api.Component with org.evdevia.login.broker.BrokerLoginComponent;
}
