/*
 * A tunnel service listener that receives each event and does nothing with it.
 */
package com.e1c.link.agent.api.tunnel.bogus;

import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.api.tunnel.TunnelServiceListener;

public class BogusTunnelServiceListener implements TunnelServiceListener
{
	@Override
	public void onTunnelServiceEvent(TunnelServiceEvent evt)
	{
	}
}
