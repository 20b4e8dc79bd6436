package com.e1c.link.agent.api.exceptions;

/**
 * A failure of a call into the operating system.
 */
public class OperationSystemException extends LinkAgentException
{

	private static final long serialVersionUID = 4512694720135526531L;

	/**
	 * This exception carries no message arguments.
	 */
	public OperationSystemException(String code, String defaultMessage, Throwable cause)
	{
		super(code, defaultMessage, cause);
	}
}
