/*
 * Tunnel to the tunnel server: connect and disconnect, open and close the tunnel, and add or
 * remove extra forwarded services while it runs.
 */
package com.e1c.link.agent.api;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.session.IoSession;

/**
 * The tunnel to the tunnel server.
 */
public interface TunnelService
{

	boolean isConnected();

	void connect(Map<String, String> config);

	void disconnect();

	/**
	 * exposedLocalPorts maps an integer key to a set of local ports.
	 */
	void openTunnel(Map<String, String> config, Map<Integer, Set<Integer>> exposedLocalPorts) throws Exception;

	void closeTunnel();

	IoSession getNetworkSession();

	void addExtraService(InetSocketAddress lanSocket, int serviceID, int portOnServer, String requestedHostname)
			throws Exception;

	/**
	 * Takes the same four values as addExtraService.
	 */
	void removeExtraService(InetSocketAddress lanSocket, int serviceID, int portOnServer, String requestedHostname)
			throws Exception;
}
