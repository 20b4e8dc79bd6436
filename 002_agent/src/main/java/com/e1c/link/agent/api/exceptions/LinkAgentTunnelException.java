/*
 * Tunnel failure with a code, arguments, default message and cause, all passed unchanged to
 * LinkAgentException.
 */
package com.e1c.link.agent.api.exceptions;

/**
 * A failure of the tunnel.
 */
public class LinkAgentTunnelException extends LinkAgentException
{

	private static final long serialVersionUID = 3360455212707981862L;

	public LinkAgentTunnelException(String code, String[] arguments, String defaultMessage, Throwable cause)
	{
		super(code, arguments, defaultMessage, cause);
	}
}
