package org.evdevia.svc.api;

import java.util.Optional;

/** Stand-in: hands a component the host's services (registry, configuration, scheduler). */
public interface ServiceContext {
	<T> Optional<T> getService(Class<T> type);
}
