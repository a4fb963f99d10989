package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in: serves the files under a resource path of a module, with a cache lifetime and the
 * additional headers; gzip-compressed when the client accepts it, except for the excluded types.
 */
public class ResourceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private int maxAgeSeconds;
	private Module resourceModule;
	private String resourcePath;
	private final List<AdditionalHeader> additionalHeaders = new ArrayList<>();
	private final Set<String> excludeMimeTypes = new HashSet<>();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo();
		if (path == null || path.contains("..")) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try (InputStream in = resourceModule.getResourceAsStream(resourcePath.substring(1) + path)) {
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String type = path.endsWith(".css") ? "text/css" : path.endsWith(".js") ? "text/javascript"
					: URLConnection.guessContentTypeFromName(path);
			if (type == null)
				type = "application/octet-stream";
			resp.setContentType(type);
			resp.setHeader("Cache-Control", "max-age=" + maxAgeSeconds);
			for (AdditionalHeader header : additionalHeaders)
				if (header.appliesTo(path, type))
					resp.setHeader(header.name(), header.value());
			String accept = req.getHeader("Accept-Encoding");
			if (accept != null && accept.contains("gzip") && !excludeMimeTypes.contains(type)) {
				resp.setHeader("Content-Encoding", "gzip");
				try (OutputStream out = new GZIPOutputStream(resp.getOutputStream())) {
					in.transferTo(out);
				}
			} else
				in.transferTo(resp.getOutputStream());
		}
	}

	public void setMaxAgeSeconds(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	public void addAdditionalHeader(AdditionalHeader header) {
		additionalHeaders.add(header);
	}

	public void setResourceModule(Module resourceModule) {
		this.resourceModule = resourceModule;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void addExcludeMimeType(String mimeType) {
		excludeMimeTypes.add(mimeType);
	}
}
