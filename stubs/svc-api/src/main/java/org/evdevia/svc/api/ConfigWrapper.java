package org.evdevia.svc.api;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Stand-in for the maker's configuration view: flat dotted keys (as in a .properties file) read as
 * strings, numbers, flags and enums, or as sub-trees under a key prefix.
 */
public class ConfigWrapper {
	private final Map<String, String> values;

	public ConfigWrapper(Map<String, String> values) {
		this.values = new TreeMap<>(values);
	}

	public String getString(String key) {
		return values.get(key);
	}

	public String getString(String key, String defaultValue) {
		return values.getOrDefault(key, defaultValue);
	}

	public String getMandatoryString(String key) {
		String value = values.get(key);
		if (value == null)
			throw new IllegalArgumentException("Missing configuration key [" + key + "]");
		return value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getParsed(Boolean::valueOf, key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return getParsed(Integer::valueOf, key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return getParsed(Long::valueOf, key, defaultValue);
	}

	public <E extends Enum<E>> E getEnum(Class<E> type, String key) {
		return getEnum(type, key, null);
	}

	public <E extends Enum<E>> E getEnum(Class<E> type, String key, E defaultValue) {
		return getParsed(s -> Enum.valueOf(type, s), key, defaultValue);
	}

	public <T> T getParsed(Function<String, T> parser, String key) {
		return getParsed(parser, key, null);
	}

	private <T> T getParsed(Function<String, T> parser, String key, T defaultValue) {
		String value = values.get(key);
		return value == null || value.isBlank() ? defaultValue : parser.apply(value.trim());
	}

	/** The keys below prefix, with the prefix cut off; null when there are none. */
	public ConfigWrapper getSubTree(String prefix) {
		Map<String, String> sub = new TreeMap<>();
		values.forEach((k, v) -> {
			if (k.startsWith(prefix + "."))
				sub.put(k.substring(prefix.length() + 1), v);
		});
		return sub.isEmpty() ? null : new ConfigWrapper(sub);
	}

	public ConfigWrapper getMandatorySubTree(String prefix) {
		ConfigWrapper sub = getSubTree(prefix);
		if (sub == null)
			throw new IllegalArgumentException("Missing configuration subtree [" + prefix + "]");
		return sub;
	}

	/** The first part, up to the first dot, of each key. */
	public Set<String> keySet() {
		Set<String> keys = new TreeSet<>();
		for (String k : values.keySet())
			keys.add(k.contains(".") ? k.substring(0, k.indexOf('.')) : k);
		return keys;
	}

	/** Every key with its full dotted name, as an OSGi ManagedService gets its properties. */
	public Dictionary<String, String> toDictionary() {
		return new Hashtable<>(values);
	}

	@Override
	public String toString() {
		return values.keySet().toString();
	}
}
