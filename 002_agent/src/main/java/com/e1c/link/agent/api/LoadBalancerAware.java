package com.e1c.link.agent.api;

import java.util.Map;

/**
 * Told when the ports of the local web servers change.
 */
public interface LoadBalancerAware
{

	/**
	 * lbProps carries the changed port settings of the local web servers.
	 */
	void onLoadBalancerUpdate(Map<String, Object> lbProps);
}
