package org.evdevia.login.htpasswd.jaas;

import java.nio.file.Path;
import java.util.Map;

/**
 * Where an {@link HtpasswdAuthServiceFactory} finds the files of its realms: the file contents
 * given by name, else the htpasswd directory, else the system properties.
 */
public class HtpasswdAuthServiceFactoryConfiguration {
	private Path htpasswdDir;
	private Map<String, String> htpasswdFileContents;

	public HtpasswdAuthServiceFactory build() {
		return new HtpasswdAuthServiceFactory(this);
	}

	public Path getHtpasswdDir() {
		return htpasswdDir;
	}

	public HtpasswdAuthServiceFactoryConfiguration setHtpasswdDir(Path htpasswdDir) {
		this.htpasswdDir = htpasswdDir;
		return this;
	}

	public Map<String, String> getHtpasswdFileContents() {
		return htpasswdFileContents;
	}

	public HtpasswdAuthServiceFactoryConfiguration setHtpasswdFileContents(Map<String, String> htpasswdFileContents) {
		this.htpasswdFileContents = htpasswdFileContents;
		return this;
	}
}
