package com.e1c.link.agent.api.tunnel;

/**
 * Listener of the events of the tunnel network connection.
 */
public interface NetworkListener
{

	/**
	 * Called for each event of the tunnel network connection and may throw any exception.
	 */
	void onNetworkEvent(NetworkEvent evt) throws Exception;
}
