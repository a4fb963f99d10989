package org.evdevia.util.osgi;

/** Stand-in: told of each service bound or unbound under its key. */
public interface ServiceMapListener {
	void serviceBound(String key, Object service);

	void serviceUnbound(String key, Object service);
}
