package org.evdevia.svc.api;

/** Stand-in for the maker's component type: a part that the host starts and stops. */
public interface Component {
	void start(ServiceContext context) throws Exception;

	void stop(ServiceContext context) throws Exception;
}
