package org.evdevia.svc.host;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;

/** Stand-in for the maker's configuration engine: a PID's settings are the file <dir>/<pid>.properties. */
public class DirectoryConfigurationEngine implements ConfigurationEngine {
	private final Path dir;

	public DirectoryConfigurationEngine(Path dir) {
		this.dir = dir;
	}

	/** The PID's settings, or null when it has no file. */
	public ConfigWrapper read(String pid) {
		Path file = dir.resolve(pid + ".properties");
		if (!Files.isRegularFile(file))
			return null;
		var properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, String> values = new HashMap<>();
		properties.stringPropertyNames().forEach(k -> values.put(k, properties.getProperty(k).trim()));
		return new ConfigWrapper(values);
	}

	/** Hands the consumer the PID's settings once, if it has a file. */
	@Override
	public AutoCloseable listen(String pid, Consumer<ConfigWrapper> consumer) {
		ConfigWrapper config = read(pid);
		if (config != null)
			consumer.accept(config);
		return () -> {
		};
	}
}
