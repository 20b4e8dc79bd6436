/*
 * Settings of a tunnel connection handler: a listener for network events, an idle timeout, and a
 * map from local sockets to the forwarded services reached through each. A default service id can
 * be set for a socket.
 */
package com.e1c.link.agent.api.tunnel;

import com.e1c.link.agent.model.ForwardedService;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

/**
 * Settings of the handler of a tunnel network connection.
 */
public interface NetworkSettings
{

	void setNetworkListener(NetworkListener listener);

	NetworkListener getNetworkListener();

	Map<InetSocketAddress, Set<ForwardedService>> getSocketMapping();

	void setIdleTimeout(int timeout);

	void setDefaultService(InetSocketAddress socket, int serviceID);
}
