package com.e1c.link.agent.api.tunnel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * Event of the tunnel service. Its settings map is never null and may be filled by the sender.
 */
public class TunnelServiceEvent extends EventObject
{

	private static final long serialVersionUID = -6353196880315633214L;

	public enum Type
	{
		AuthenticationDemand, AuthenticationFailed, AuthenticationInfo, AuthenticationSuccess, ConnectionConfigError,
		ConnectionError, ConnectionTimeout, IdleConnection, LinkPortOpened, ServerConnected, ServerDisconnected,
		TunnelError
	}

	/**
	 * Keys of the message map in the settings.
	 */
	public enum InfoKey
	{
		message, message_code, message_value
	}

	private Type eventType;
	private String fqdn;
	private Throwable cause;
	/**
	 * Final and created here, so getSettings never returns null and senders fill it in place.
	 */
	private final Map<String, Object> settings = new HashMap<String, Object>();

	public TunnelServiceEvent(Object source)
	{
		super(source);
	}

	public Type getEventType()
	{
		return eventType;
	}

	public void setEventType(Type eventType)
	{
		this.eventType = eventType;
	}

	public String getFqdn()
	{
		return fqdn;
	}

	public void setFqdn(String fqdn)
	{
		this.fqdn = fqdn;
	}

	/**
	 * Returns whatever setCause stored, or null by default.
	 */
	public Throwable getCause()
	{
		return cause;
	}

	public void setCause(Throwable cause)
	{
		this.cause = cause;
	}

	public Map<String, Object> getSettings()
	{
		return settings;
	}

	/**
	 * The tunnel session of an event raised by the network, else null.
	 */
	public IoSession getNetworkSession()
	{
		Object source = getSource();
		// Only a NetworkEvent source carries a session, and any other source gives null.
		if (source instanceof NetworkEvent)
		{
			return ((NetworkEvent) source).getSession();
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Prints, for example, "TunnelServiceEvent ServerConnected {}".
		return "TunnelServiceEvent " + eventType + " " + settings;
	}
}
