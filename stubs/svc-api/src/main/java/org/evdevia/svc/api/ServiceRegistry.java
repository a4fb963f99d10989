package org.evdevia.svc.api;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Stand-in: services kept by key and type, with listeners told of each add and remove. */
public interface ServiceRegistry {
	<T> void addService(String key, Class<T> type, T service);

	<T> void removeService(String key, Class<T> type);

	<T> Optional<T> getService(String key, Class<T> type);

	<T> AutoCloseable listen(String key, Class<T> type, Consumer<T> bound, Consumer<T> unbound);

	<T> AutoCloseable listenAll(Class<T> type, BiConsumer<String, T> bound, BiConsumer<String, T> unbound);
}
