package org.evdevia.svc.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.TokenOtpChecker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostMainTest {
	@Test
	void startsComponentsAndRegistersTheirConfiguredServices(@TempDir Path conf) throws Exception {
		Files.writeString(conf.resolve("org.evdevia.svc.host.properties"), "port=0\n");
		Files.writeString(conf.resolve("org.evdevia.login.yubikey.properties"),
				"yubikeyVerifyLocation=http://localhost:1/verify\nyubikeyRequestorId=1\n");
		var host = new HostMain(conf);
		host.start();
		try {
			var registry = host.getService(ServiceRegistry.class).get();
			assertTrue(registry.getService("yubikey", TokenOtpChecker.class).isPresent());
		} finally {
			host.stop();
		}
	}
}
