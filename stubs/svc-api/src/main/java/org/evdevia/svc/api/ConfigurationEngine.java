package org.evdevia.svc.api;

import java.util.function.Consumer;

/** Stand-in: feeds a consumer the settings of one configuration PID; closing stops the feed. */
public interface ConfigurationEngine {
	AutoCloseable listen(String pid, Consumer<ConfigWrapper> consumer);
}
