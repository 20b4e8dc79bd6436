/*
 * Holds proxy settings as a mutable bean: a manual host and port, a separate auto host and port,
 * credentials with domain and workstation, a list of security protocols and a user agent to mimic.
 * An address can be given as one string, which setAddress splits into hostname and port, and
 * getAddress joins the two back as host:port. Of the port setters, only setPort checks its value;
 * setAutoPort stores anything it is given.
 */
package com.e1c.link.agent.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Bean for Internet Proxy Settings (most params are optional!)
 */
public class InternetProxy
{
	/**
	 * A user-agent string in the form IE9 on Windows sends.
	 */
	public static String IE9_UserAgent = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0;)";
	
	private boolean proxyNeeded = false;
	private String hostname;
	private String autoHostname;
	private int port;
	private int autoPort;
	private String username;
	private String password;
	private String domain;
	private String workstation;
	private List<String> securityProtocols;
	private String mimicUserAgent;

	public void setProxyNeeded(boolean isNeeded)
	{
		this.proxyNeeded = isNeeded;
	}

	public boolean isProxyNeeded()
	{
		return this.proxyNeeded;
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
		// Zero or a negative port throws before the field is written, so the previous port is
		// kept.
		if (port < 1)
		{
			throw new IllegalArgumentException("Proxy tcp-port must be greater than 0");
		}
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public List<String> getSecurityProtocols()
	{
		return securityProtocols;
	}

	public void setSecurityProtocols(List<String> securityProtocols)
	{
		this.securityProtocols = securityProtocols;
	}

	public void setAddress(String address)
	{
		if (address == null || address.trim().length() == 0)
		{
			throw new IllegalArgumentException("proxy address is empty");
		}
		try
		{
			URL url = new URL(address);
			int proxyPort = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
			this.setPort(proxyPort);
			this.setHostname(url.getHost());
		}
		catch (MalformedURLException ex)
		{
			// Strings with no known scheme, such as host:3128, end up here; they are split on
			// colons and only the first two pieces are used.
			String[] addressParts = address.split(":");
			if (addressParts.length > 1)
			{

				// A port that is not a number makes parseInt throw NumberFormatException, which
				// leaves this method uncaught.
				int proxyPort = Integer.parseInt(addressParts[1]);
				if (proxyPort < 1)
				{
					throw new IllegalArgumentException("Proxy tcp-port must be greater than 0");
				}
				this.setPort(proxyPort);
				this.setHostname(addressParts[0]);
			}
			else
			{
				// A bare hostname with no colon gets port 80.
				this.setHostname(address);
				this.setPort(80);
			}
		}
	}

	/**
	 * Returns null when the hostname is unset or blank; otherwise it returns host:port with the
	 * port last stored, which is 0 if none was set.
	 */
	public String getAddress()
	{
		if (hostname == null || hostname.trim().length() == 0)
		{
			return null;
		}
		return (hostname + ":" + port);
	}

	public String getAutoHostname()
	{
		return autoHostname;
	}

	public void setAutoHostname(String autoHostname)
	{
		this.autoHostname = autoHostname;
	}

	public int getAutoPort()
	{
		return autoPort;
	}

	public void setAutoPort(int autoPort)
	{
		this.autoPort = autoPort;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(String workstation)
	{
		this.workstation = workstation;
	}

	public String getMimicUserAgent()
	{
		return mimicUserAgent;
	}

	public void setMimicUserAgent(String mimicUserAgent)
	{
		this.mimicUserAgent = mimicUserAgent;
	}

	@Override
	public String toString()
	{
		// The not-set message appears only when both the manual and the auto hostname are null;
		// the password is never included in the text.
		if (this.getHostname() == null && this.getAutoHostname() == null)
		{
			return "IternetProxy is not set";
		}
		return ("ProxyEnabled=" + this.isProxyNeeded() + " Hostname=" + this.getHostname() + " AutoHostname="
				+ this.getAutoHostname() + " Port=" + this.getPort() + " AutoPort=" + this.getAutoPort() + " Auth="
				+ this.getUsername() + " Domain=" + this.getDomain() + " Workstation=" + this.getWorkstation());
	}
}
