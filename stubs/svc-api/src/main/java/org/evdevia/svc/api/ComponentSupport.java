package org.evdevia.svc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Stand-in: remembers what a component registered, so stop can undo it. */
public class ComponentSupport {
	private record Registration(String key, Class<?> type) {
	}

	private final List<Registration> services = new ArrayList<>();
	private final List<AutoCloseable> listeners = new ArrayList<>();

	protected synchronized <T> void addService(ServiceRegistry registry, String key, Class<T> type, T service) {
		registry.addService(key, type, service);
		var registration = new Registration(key, type);
		if (!services.contains(registration))
			services.add(registration);
	}

	protected synchronized void addListener(AutoCloseable listener) {
		listeners.add(listener);
	}

	protected synchronized void removeAllServices(ServiceRegistry registry) {
		for (int i = services.size() - 1; i >= 0; i--)
			registry.removeService(services.get(i).key(), services.get(i).type());
		services.clear();
	}

	protected synchronized void closeAllListeners(BiConsumer<AutoCloseable, Exception> onError) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			try {
				listeners.get(i).close();
			} catch (Exception e) {
				onError.accept(listeners.get(i), e);
			}
		}
		listeners.clear();
	}
}
