package com.e1c.link.agent.api.tunnel;

/**
 * Parameters of the tunnel.
 */
public interface TunnelParams
{

	/**
	 * Keys of the tunnel configuration.
	 */
	enum TunnelConfig
	{
		TUNNEL_SERVER_NAME, TUNNEL_SERVER_PORT, TUNNEL_HOSTNAME_FQDN, TUNNEL_IDLE_TIMEOUT, LINK_PORT, LINK_HTTP_PORT
	}

	/**
	 * Bounds of the idle time of the tunnel, in seconds.
	 */
	enum IdleTimeout
	{
		/**
		 * SHORT is 30 seconds and LONG is 300, that is five minutes.
		 */
		SHORT(30), LONG(300);

		private final int value;

		IdleTimeout(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
