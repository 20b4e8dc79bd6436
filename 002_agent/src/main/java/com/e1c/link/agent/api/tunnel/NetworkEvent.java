/*
 * Event of the tunnel network connection. Its source is always the IoSession given to the
 * constructor. Type, message and message code start null and are filled by setters before the
 * event is delivered to a NetworkListener.
 */
package com.e1c.link.agent.api.tunnel;

import java.util.EventObject;

import org.apache.mina.core.session.IoSession;

/**
 * Event of the tunnel network connection; its source is the tunnel session.
 */
public class NetworkEvent extends EventObject
{

	private static final long serialVersionUID = 1754319260458713409L;

	private TunnelServiceEvent.Type type;
	private String message;
	private String messageCode;

	public NetworkEvent(IoSession session)
	{
		super(session);
	}

	public IoSession getSession()
	{
		// The cast holds because the only constructor takes an IoSession as the source.
		return (IoSession) getSource();
	}

	public TunnelServiceEvent.Type getType()
	{
		return type;
	}

	public void setType(TunnelServiceEvent.Type type)
	{
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessageCode()
	{
		return messageCode;
	}

	public void setMessageCode(String messageCode)
	{
		this.messageCode = messageCode;
	}
}
