package org.evdevia.login.htpasswd.jaas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads htpasswd files: one <code>user:hash</code> entry a line, blank lines and lines starting
 * with <code>#</code> skipped.
 */
public final class HtpasswdFileHelper {
	private HtpasswdFileHelper() {
	}

	public static Map<String, String> readHtpasswdFile(Reader reader) throws IOException {
		final Map<String, String> users = new LinkedHashMap<>();
		final BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int colon = line.indexOf(':');
			if (colon > 0)
				users.put(line.substring(0, colon), line.substring(colon + 1));
		}
		return users;
	}
}
