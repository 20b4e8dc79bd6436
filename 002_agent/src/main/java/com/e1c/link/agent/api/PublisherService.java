/*
 * Publishes databases on the local web servers. The web server holds an SSL certificate and key
 * pair and a web context configuration map. Publications are added and removed by path and
 * connection string, under a publication limit. Publications and web contexts are read back as
 * maps keyed by name or path, each with a map of string settings.
 */
package com.e1c.link.agent.api;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Publishes databases through the local web servers.
 */
public interface PublisherService
{

	/**
	 * The Apache executable, relative to the Apache folder of the web servers.
	 */
	String APACHE_EXE = "bin/httpd.exe";

	/**
	 * The certificate and the key pair are set and read separately; they are the SSL material of
	 * the web server.
	 */
	void setSSLCertificate(X509Certificate certificate);

	X509Certificate getSSLCertificate();

	void setSSLKey(KeyPair key);

	KeyPair getSSLKey();

	void setWebContextConfig(Map<String, String> webContextConfig);

	Map<String, String> getWebContextConfig();

	void updateWebContext() throws Exception;

	/**
	 * Besides the new path it takes oldPath, plus flags for hidden publications and Windows
	 * authentication.
	 */
	boolean addPublication(String name, String path, String oldPath, String connectionString, String version,
			String fqdn, boolean isHidden, boolean isWinAuth) throws Exception;

	boolean removePublication(String path, String connectionString) throws Exception;

	/**
	 * Like the two-argument form, with the ports the removal applies to.
	 */
	boolean removePublication(String path, String connectionString, int[] ports) throws Exception;

	Map<String, Map<String, String>> getPublications();

	Map<String, Map<String, String>> getWebContextes();

	Map<String, String> getConnectionInfo(String connectionString);

	Map<String, String> getWebContextInfo(String path);

	int getPublicationLimit();

	void setPublicationLimit(int limit);

	int getHttpPort();

	/**
	 * Basic authentication users are passed and returned as a single string.
	 */
	void setBasicAuth(String userPassList) throws Exception;

	String getBasicAuth() throws Exception;
}
