/*
 * Builds Apache HttpClient instances for HTTPS in three ways: with given trust managers, with the
 * JVM defaults, or from an OSGi CommonPreferencesService with a plain fallback. It also offers
 * helpers for URL paths, host classification and free local TCP ports. getEphemeralPort(int,
 * Collection) relies on isPortAvailable, which treats a port as free when nothing accepts a
 * connection on it.
 */
package com.e1c.link.agent.common;

import com.e1c.link.agent.api.CommonPreferencesService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.params.CoreProtocolPNames;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebUtils {

	private final static Logger LOG = LoggerFactory.getLogger(WebUtils.class);

	/**
	 * Trims the input, turns spaces into '-', and deletes the other listed characters. It then
	 * splits on '/', dropping empty segments, trims each segment and rejoins them. Example: "/a
	 * b//c.d/" becomes "/a-b//cd/" and then "a-b/cd". Null or blank input gives "".
	 */
	public static String normalizeWebPath(String webPath) {
		webPath = StringUtils.trimToEmpty(webPath);
		webPath = StringUtils.replaceEach(webPath,
				new String[] {		// Is not used symbols in an identifier of a site
					" ", "&", "?", "^", "!", ".", "\'", "\"", "(", ")", "*", "+", ",", ";", ":", "=", "@", "#", "\\", "[", "]", "{", "}", "|", "\u02ba", "\u02b9", "`"
				},
				new String[] {
					"-", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
				});
		String[] p = StringUtils.split(webPath, "/");
		if(p != null) {
			for(int i=0; i<p.length; i++) {
				p[i] = StringUtils.trimToEmpty(p[i]);
			}
			return StringUtils.join(p, "/");
		}
		return null;
	}

	/**
	 * Key managers are null, so no client certificate is offered. A port of zero or less registers
	 * the https scheme on 443; for example, port 8443 registers https on 8443.
	 */
	public static HttpClient getHttpsClient(int port, TrustManager[] trustManagers)
			throws GeneralSecurityException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustManagers, new java.security.SecureRandom());
		SSLSocketFactory socketFactory = new SSLSocketFactory(
				sc,SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		port = (port > 0)? port : 443;
		Scheme sch = new Scheme("https", port, socketFactory);

		httpclient.getConnectionManager().getSchemeRegistry().register(sch);

		return httpclient;
	}

	public static TrustManager[] getDefaultTrustManagers() {
		// The trust managers of the default trust store, which validate certificate chains
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store.
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Default trust store is not available", e);
		}
	}

	public static HttpClient getHttpsClient(int port) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Outside an OSGi framework no bundle is found, and the client keeps HttpClient's default
		// User-Agent.
		Bundle bundle = FrameworkUtil.getBundle(WebUtils.class);
		if(bundle != null) {
			String userAgent = "LinkAgent_" + bundle.getVersion().toString() + "_(http://link.example)";
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		}
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null trust managers make the context use the JVM default trust store. A failure here
			// is only logged, and the client is then returned without this https scheme
			// registered.
			sc.init(null, null, new java.security.SecureRandom());
			SSLSocketFactory socketFactory = new SSLSocketFactory(
					sc,SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			port = (port > 0)? port : 443;
			Scheme sch = new Scheme("https", port, socketFactory);
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		} catch (Exception e) {
			LOG.error("Failed to set SSLContext for HttpClient", e);
		}
		// Enable lax redirect strategy
		LaxRedirectStrategy rs = new LaxRedirectStrategy();
		// LaxRedirectStrategy also follows redirects of POST requests, not only GET and HEAD.
		httpclient.setRedirectStrategy(rs);
		return httpclient;
	}

	public static HttpClient getHttpsClient() {
		return getHttpsClient(443);
	}

	/**
	 * Prefers the proxy-aware client from CommonPreferencesService. Outside OSGi, or when the
	 * service or its reference is missing, it logs a warning and returns getHttpsClient() on port
	 * 443.
	 */
	public static HttpClient getConfiguredHttpsClient() {
		Bundle bundle = FrameworkUtil.getBundle(WebUtils.class);
		if(bundle != null) {
			ServiceReference<CommonPreferencesService> sr_cps =
					bundle.getBundleContext().getServiceReference(CommonPreferencesService.class);
			if(sr_cps != null) {
				CommonPreferencesService cps = bundle.getBundleContext().getService(sr_cps);
				if(cps != null) {
					return cps.getProxiedHttpsClient(HttpClient.class);
				} else {
					LOG.warn("CommonPreferencesService in not registered");
				}
			} else {
				LOG.warn("Service reference for CommonPreferencesService in not registered");
			}
		}
		LOG.warn("Http client is not properly configured");
		return getHttpsClient();
	}

	public static boolean isInternetHost(String hostname) throws UnknownHostException {
		InetAddress addr = InetAddress.getByName(hostname);
		if(!addr.isLoopbackAddress() &&
				!addr.isLinkLocalAddress() &&
				!addr.isSiteLocalAddress()) {
			return true;
		}
		return false;
	}

	public static boolean isInternetUrl(String urlString) throws MalformedURLException, UnknownHostException {
		URL url = new URL(urlString);
		return isInternetHost(url.getHost());
	}

	public static String getPath(String urlString) throws MalformedURLException {
		URL url = new URL(urlString);
		return url.getPath();
	}

	public static int getEphemeralPort() {
		try {
			// Port 0 lets the OS choose a free port. Once the socket is closed the port is no
			// longer reserved, so another process may take it before the caller binds. -1 signals
			// failure.
			ServerSocket server = new ServerSocket(0);
			int port = server.getLocalPort();
			server.close();
			return port;
		} catch (Exception e) {
			LOG.error("Failed to get ephemeral tcp port", e);
		}
		return -1;
	}

	public static int getEphemeralPort(int desiredPort, Collection<InetAddress> addresses) {
		// Null or empty addresses default to the IPv4 loopback. A desired port of zero or less
		// skips the check and goes straight to an OS-chosen port.
		if(addresses == null || addresses.isEmpty()) {
			addresses = Arrays.asList(Inet4Address.getLoopbackAddress());
		}
		if(desiredPort > 0) {
			if(isPortAvailable(desiredPort, addresses)) {
				return desiredPort;
			}
			LOG.warn("Desired port {} is occupied", desiredPort);
		}
		return getEphemeralPort();
	}

	public static boolean isPortAvailable(int port, Collection<InetAddress> addresses) {
		if(addresses == null || addresses.isEmpty()) {
			addresses = Arrays.asList(Inet4Address.getLoopbackAddress());
		}
		// Each address is probed by connecting as a client. A successful connection means a
		// listener exists, so the port is reported busy. Any IOException, typically connection
		// refused, counts as free for that address, and true is returned only when no address
		// accepted.
		for(InetAddress ia : addresses) {
			Socket s = null;
		    try {
		        s = new Socket(ia, port);
		        // If the code makes it this far without an exception it means
		        // someone is already listening on the port.
		        return false;
		    } catch(IOException e) {
		        // Should be connection refused exception
		    } finally {
		        // The probe socket is closed whether or not the connection succeeded; a failure to
		        // close is only logged.
		        if(s != null){
		            try {
		                s.close();
		            } catch(IOException e) {
		            	LOG.error(StringUtils.EMPTY, e);
		            }
		        }
		    }
		}
		return true;
	}

}
