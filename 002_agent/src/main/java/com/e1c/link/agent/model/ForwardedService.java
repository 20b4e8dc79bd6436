package com.e1c.link.agent.model;

import java.util.Map;

/**
 * A local service forwarded through the tunnel: its service id, the local host and port it is
 * reached at, the port and host name requested on the tunnel server, whether it is active, and
 * its options. The twin of the console's LinkService.
 */
public class ForwardedService
{

	private int serviceID;
	private String hostname;
	private int port;
	private int requestedPortOnServer;
	private String requestedHostname;
	private boolean active;
	/**
	 * Stays null unless setOptions is called, because neither constructor creates it.
	 */
	private Map<String, Object> options;

	public ForwardedService()
	{
		super();
	}

	/**
	 * options is not set here and stays null.
	 */
	public ForwardedService(int serviceID, String hostname, int port, int requestedPortOnServer,
			String requestedHostname, boolean active)
	{
		this.serviceID = serviceID;
		this.hostname = hostname;
		this.port = port;
		this.requestedPortOnServer = requestedPortOnServer;
		this.requestedHostname = requestedHostname;
		this.active = active;
	}

	public int getServiceID()
	{
		return serviceID;
	}

	public void setServiceID(int serviceID)
	{
		this.serviceID = serviceID;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getRequestedPortOnServer()
	{
		return requestedPortOnServer;
	}

	public void setRequestedPortOnServer(int requestedPortOnServer)
	{
		this.requestedPortOnServer = requestedPortOnServer;
	}

	public String getRequestedHostname()
	{
		return requestedHostname;
	}

	public void setRequestedHostname(String requestedHostname)
	{
		this.requestedHostname = requestedHostname;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public Map<String, Object> getOptions()
	{
		return options;
	}

	public void setOptions(Map<String, Object> options)
	{
		this.options = options;
	}

	@Override
	public String toString()
	{
		// Prints, for example, "ForwardedService 8080 localhost:8080 -> host.example.test:18080
		// active".
		return "ForwardedService " + serviceID + " " + hostname + ":" + port + " -> " + requestedHostname + ":"
				+ requestedPortOnServer + (active ? " active" : " inactive");
	}
}
