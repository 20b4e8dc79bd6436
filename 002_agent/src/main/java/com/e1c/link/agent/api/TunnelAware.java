package com.e1c.link.agent.api;

import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;

/**
 * Told of every tunnel service event.
 */
public interface TunnelAware
{

	/**
	 * Receives every tunnel service event, whatever its type.
	 */
	void onTunnelServiceEvent(TunnelServiceEvent evt);
}
