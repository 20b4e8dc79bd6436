package com.e1c.link.agent.tunnel.impl.proxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.proxy.handlers.http.HttpProxyRequest;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxySupport {

	private static final Logger log = LoggerFactory.getLogger(ProxySupport.class);

	/**
	 * Creates a HTTP proxy request containing the appropriate HTTP header lines in function of the given username
	 *
	 * @param endpoint the endpoint address to connect at
	 * @param useHttp_1_1 if HTTP 1.1 have to be set
	 * @param username the HTTP basic authentication username (<code>null</code> for no auth)
	 * @param password the HTTP basic authentication password
	 * @return the proxy request addressed to the given endpoint addresse and containing the appropriate HTTP basic authentication header lines
	 */
	public static HttpProxyRequest createBasicProxyRequest(InetSocketAddress endpoint, final boolean useHttp_1_1, String username, String password) {

		// Builds an HTTP CONNECT-style request for MINA's proxy support. The USER/PWD/WORKSTATION
		// properties are there for authentication handlers that read them, in addition to the
		// explicit Basic header below.
		HttpProxyRequest req = new HttpProxyRequest(endpoint);

		HashMap<String, String> props = new HashMap<String, String>();
		if (username != null){
			props.put("USER", username);
			if (password != null) {
				props.put("PWD", password);
			}
		}
		// Falls back to "localhost" when the local host name cannot be resolved.
		String hostname = "localhost";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			//we do nothing in this case
		}
		props.put("WORKSTATION", hostname);
		req.setProperties(props);

		if (useHttp_1_1) {
			req.setHttpVersion("HTTP/1.1");
		}

		Map<String, List<String>> myHeaders = new HashMap<String, List<String>>();
		List<String> hosts = new ArrayList<String>();
		hosts.add(endpoint.getHostName());
		myHeaders.put("Host", hosts);

		String authString = null;
		// The password is ignored without a username. With a username alone, the header encodes
		// just "user" with no colon. For example, "bob" and "pw" are encoded as base64 of
		// "bob:pw".
		if (username != null) {
			authString = username;
			if (password != null) {
				authString += ":" + password;
			}
		}

		if (authString != null) {
			authString = new String(Base64.encodeBase64(authString.getBytes()));
			List<String> basic = new ArrayList<String>();
			basic.add("Basic " + authString);
			myHeaders.put("Proxy-Authorization", basic);
			log.debug("Proxy-Authorization: Basic base64({}:*****)", username);

		}

		myHeaders.put("Proxy-Connection", Collections.singletonList("keep-alive"));

	    req.setHeaders(myHeaders);
		// Mask the encoded credentials before logging the request
		String requestText = req.toHttpString();
		// The Base64 text is replaced in the rendered request so that credentials never reach the
		// debug log.
		if (authString != null) {
			requestText = requestText.replace(authString, "*****");
		}
		log.debug("PROXY REQUEST: {}", requestText);

		return req;
	}

}
