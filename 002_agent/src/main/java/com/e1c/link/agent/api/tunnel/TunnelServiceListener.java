package com.e1c.link.agent.api.tunnel;

/**
 * Listener of tunnel service events.
 */
public interface TunnelServiceListener
{

	void onTunnelServiceEvent(TunnelServiceEvent evt);
}
