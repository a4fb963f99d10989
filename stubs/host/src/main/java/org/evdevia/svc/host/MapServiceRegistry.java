package org.evdevia.svc.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.evdevia.svc.api.ServiceRegistry;

/**
 * Stand-in for the maker's service registry: services by type and key in maps. Listeners hear of
 * the services already there, then of each add and remove; adding under a taken key replaces.
 */
public class MapServiceRegistry implements ServiceRegistry {
	private record Listener(Class<?> type, BiConsumer<String, Object> bound, BiConsumer<String, Object> unbound) {
	}

	private final Map<Class<?>, Map<String, Object>> services = new LinkedHashMap<>();
	private final List<Listener> listeners = new ArrayList<>();

	@Override
	public synchronized <T> void addService(String key, Class<T> type, T service) {
		removeService(key, type);
		services.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(key, service);
		for (Listener l : List.copyOf(listeners))
			if (l.type() == type)
				l.bound().accept(key, service);
	}

	@Override
	public synchronized <T> void removeService(String key, Class<T> type) {
		Object service = services.getOrDefault(type, Map.of()).get(key);
		if (service == null)
			return;
		services.get(type).remove(key);
		for (Listener l : List.copyOf(listeners))
			if (l.type() == type)
				l.unbound().accept(key, service);
	}

	@Override
	public synchronized <T> Optional<T> getService(String key, Class<T> type) {
		return Optional.ofNullable(type.cast(services.getOrDefault(type, Map.of()).get(key)));
	}

	@Override
	public <T> AutoCloseable listen(String key, Class<T> type, Consumer<T> bound, Consumer<T> unbound) {
		return listenAll(type, (k, s) -> {
			if (Objects.equals(k, key))
				bound.accept(s);
		}, (k, s) -> {
			if (Objects.equals(k, key))
				unbound.accept(s);
		});
	}

	@Override
	public synchronized <T> AutoCloseable listenAll(Class<T> type, BiConsumer<String, T> bound, BiConsumer<String, T> unbound) {
		var listener = new Listener(type, (k, s) -> bound.accept(k, type.cast(s)), (k, s) -> unbound.accept(k, type.cast(s)));
		listeners.add(listener);
		services.getOrDefault(type, Map.of()).forEach(listener.bound());
		return () -> {
			synchronized (this) {
				listeners.remove(listener);
			}
		};
	}
}
