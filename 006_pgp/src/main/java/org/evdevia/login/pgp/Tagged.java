/*
 * A constant that OpenPGP writes as a numeric tag, with the map from tag to constant that each
 * enum builds once.
 */
package org.evdevia.login.pgp;

import java.util.HashMap;
import java.util.Map;

public interface Tagged {
	int getTag();

	static <E extends Enum<E> & Tagged> Map<Integer, E> makeTagMap(Class<E> type) {
		final Map<Integer, E> map = new HashMap<>();
		for (E e : type.getEnumConstants())
			map.put(e.getTag(), e);
		return map;
	}
}
