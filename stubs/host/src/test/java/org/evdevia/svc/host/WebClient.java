package org.evdevia.svc.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A browser's part for the tests: GET or form POST, keeping the session cookie, not following redirects. */
class WebClient {
	String cookie;

	/** The body, or the Location of a redirect. */
	String fetch(String url, String form) throws IOException {
		var conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (form != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (conn.getResponseCode() == 302)
			return conn.getHeaderField("Location");
		if (conn.getHeaderField("Set-Cookie") != null)
			cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
