package org.evdevia.svc.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 008's X.509 login through the host's HTTPS, with a CA, certificates and CRL made by openssl. */
class X509LoginTest {
	@TempDir
	static Path dir;
	private static HostMain host;
	private static final int TLS_PORT = 18443;

	@BeforeAll
	static void startHost() throws Exception {
		Path script = Path.of("src/test/resources/make-pki.sh");
		assertEquals(0, new ProcessBuilder("bash", script.toAbsolutePath().toString(), dir.toString()).inheritIO().start().waitFor());
		Files.writeString(dir.resolve("org.evdevia.svc.host.properties"), String.join("\n", "port=0", "tls.port=" + TLS_PORT,
				"tls.keyStore=" + dir.resolve("server.p12"), "tls.keyStorePassword=changeit",
				"tls.trustStore=" + dir.resolve("trust.p12"), "tls.trustStorePassword=changeit"));
		Files.writeString(dir.resolve("org.evdevia.login.external.properties"), String.join("\n",
				"issuer.example.dn=CN=Example Test CA,O=Example", "issuer.example.crlDistributionPoint=" + dir.resolve("ca.crl").toUri(),
				"issuer.example.crlVerificationCertificate=" + dir.resolve("ca.pem"), "whitelist.admin.1=O=Example,CN=alice"));
		host = new HostMain(dir);
		host.start();
	}

	@AfterAll
	static void stopHost() {
		host.stop();
	}

	/** The status of a GET under /ext-login/org.evdevia.login.x509/ with the user's certificate (null: none). */
	private static int get(String path, String user) throws Exception {
		var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		var keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		if (user != null)
			try (InputStream in = Files.newInputStream(dir.resolve(user + ".p12"))) {
				keyStore.load(in, "changeit".toCharArray());
			}
		keys.init(keyStore, "changeit".toCharArray());
		var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		var trustStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve("trust.p12"))) {
			trustStore.load(in, "changeit".toCharArray());
		}
		trust.init(trustStore);
		var ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		var conn = (HttpsURLConnection) new URL("https://localhost:" + TLS_PORT + "/ext-login/org.evdevia.login.x509/" + path).openConnection();
		conn.setSSLSocketFactory(ssl.getSocketFactory());
		conn.setRequestProperty("X-SSL-Client-S-DN", "O=Example,CN=alice");
		return conn.getResponseCode();
	}

	@Test
	void certificateOfAConfiguredIssuerLogsInUnlessRevokedOrMissing() throws Exception {
		int status = 0;
		for (int i = 0; i < 50 && status != 200; i++) {
			Thread.sleep(100);
			status = get("login", "alice");
		}
		assertEquals(200, status);
		assertEquals(403, get("login", "bob"));
		assertEquals(403, get("login", null));
		assertEquals(200, get("ctx/admin", "alice"));
		assertEquals(403, get("ctx/other", "alice"));
		var plain = (java.net.HttpURLConnection) new URL("http://localhost:" + host.getPort() + "/ext-login/org.evdevia.login.x509/login").openConnection();
		plain.setRequestProperty("X-SSL-Client-S-DN", "O=Example,CN=alice");
		plain.setRequestProperty("X-SSL-Client-I-DN", "CN=Example Test CA,O=Example");
		plain.setRequestProperty("X-SSL-Client-Serial", "1000");
		assertEquals(403, plain.getResponseCode());
	}
}
