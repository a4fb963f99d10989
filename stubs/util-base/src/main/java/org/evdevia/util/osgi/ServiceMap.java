package org.evdevia.util.osgi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: the services of one type by key, kept current by serviceBound/serviceUnbound. */
public class ServiceMap implements ServiceMapListener {
	private final Map<String, Object> services = new ConcurrentHashMap<>();

	@Override
	public void serviceBound(String key, Object service) {
		services.put(key, service);
	}

	@Override
	public void serviceUnbound(String key, Object service) {
		services.remove(key, service);
	}

	public Object getService(String key) {
		return services.get(key);
	}

	public Object getServiceProxy(String key) {
		return getService(key);
	}

	public List<String> getServiceKeys() {
		return new ArrayList<>(services.keySet());
	}
}
