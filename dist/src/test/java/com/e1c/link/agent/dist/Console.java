/*
 * Acts as a cookie-keeping HTTP client of the console for tests. Both get and post go through
 * send. send adds the stored cookies and any header pairs and posts a form if one is given. It
 * then overwrites status, headers and body and stores the cookies of the reply, so results are
 * read from the fields right after each call.
 */
package com.e1c.link.agent.dist;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A browser of the console: its own session cookie, no redirects followed.
 */
final class Console {

	static final String BASE = "http://127.0.0.1:8181/console";

	private final CookieManager cookies = new CookieManager();

	/** where the paths are */
	String base = BASE;

	int status;
	String body;
	Map<String, List<String>> headers;

	Console get(String path, String... header) throws Exception {
		return send("GET", path, null, header);
	}

	Console post(String path, String form) throws Exception {
		return send("POST", path, form);
	}

	String cookie() throws Exception {
		// Throws when the store holds no cookie for base yet, so call it only after a request that
		// set one.
		return cookies.getCookieStore().get(new URI(base)).get(0).toString();
	}

	String header(String name) {
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	private Console send(String method, String path, String form, String... header) throws Exception {
		URL url = new URL(base + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		for (HttpCookie cookie : cookies.getCookieStore().get(url.toURI())) {
			c.addRequestProperty("Cookie", cookie.toString());
		}
		// Header arguments are name, value pairs: get(path, "Accept", "text/html") sets one
		// header, and an odd last name is skipped.
		for (int i = 0; i + 1 < header.length; i += 2) {
			c.setRequestProperty(header[i], header[i + 1]);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = c.getResponseCode();
		headers = c.getHeaderFields();
		cookies.put(url.toURI(), headers);
		// Replies of 400 and up carry their body in the error stream, which may be null, hence the
		// check below.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		body = bytes.toString(StandardCharsets.UTF_8.name());
		return this;
	}

	/** A console session of the administrator of the users table */
	static Console admin() throws Exception {
		Console console = new Console();
		console.post("/login.do", "username=admin&password=admin-secret");
		if (console.status != 302) {
			throw new AssertionError("login refused: " + console.status);
		}
		return console;
	}
}
