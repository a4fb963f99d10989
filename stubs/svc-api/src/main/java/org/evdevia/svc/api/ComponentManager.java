package org.evdevia.svc.api;

/** Stand-in: a component commits once its services and listeners are in place. */
public interface ComponentManager {
	void commit();
}
