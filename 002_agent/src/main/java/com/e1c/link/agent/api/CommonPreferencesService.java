/*
 * Per-user preferences shared across the agent: an internet proxy, a preferences-backed HTTPS
 * client factory, and the list of forwarded local services. A forwarded service is saved with its
 * local socket, service id, requested server port and host name and an active flag. It is removed
 * by socket and service id alone.
 */
package com.e1c.link.agent.api;

import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.model.InternetProxy;

import java.net.InetSocketAddress;
import java.util.Collection;

import org.osgi.service.prefs.Preferences;

/**
 * Preferences of the current user shared by the agent parts: proxy and forwarded services.
 */
public interface CommonPreferencesService
{

	Preferences getUserPreferences();

	void saveProxy(InternetProxy proxyData) throws Exception;

	InternetProxy getProxy() throws Exception;

	<T> T getProxiedHttpsClient(Class<T> interfaceType);

	/**
	 * The pair of socket and service id is what removeForwardedService identifies an entry by.
	 */
	void saveForwardedService(InetSocketAddress socket, int serviceID, int requestedPortOnServer,
			String requestedHostname, boolean active) throws Exception;

	void removeForwardedService(InetSocketAddress socket, Integer serviceID) throws Exception;

	Collection<ForwardedService> getForwardedServices() throws Exception;

	/**
	 * Sets the whole collection at once, in the same ForwardedService form getForwardedServices
	 * returns.
	 */
	void setForwaredServices(Collection<ForwardedService> extraServices) throws Exception;
}
