/*
 * Agent failure that carries a message code and optional arguments beside the default message.
 * Every constructor delegates to the four-argument one, so code and arguments are always assigned
 * there.
 */
package com.e1c.link.agent.api.exceptions;

public class LinkAgentException extends Exception implements LinkAgentThrowable
{

	private static final long serialVersionUID = -2841365214406328147L;

	private String code;
	/**
	 * Stays null unless passed; it is not replaced by BLANK_ARGUMENTS.
	 */
	private String[] arguments;

	public LinkAgentException(String code)
	{
		this(code, null, null, null);
	}

	public LinkAgentException(String code, String defaultMessage)
	{
		this(code, null, defaultMessage, null);
	}

	public LinkAgentException(String code, String[] arguments)
	{
		this(code, arguments, null, null);
	}

	public LinkAgentException(String code, String defaultMessage, Throwable cause)
	{
		this(code, null, defaultMessage, cause);
	}

	public LinkAgentException(String code, String[] arguments, String defaultMessage, Throwable cause)
	{
		// Both the default message and the cause may be null.
		super(defaultMessage, cause);
		this.code = code;
		this.arguments = arguments;
	}

	@Override
	public String getCode()
	{
		return code;
	}

	@Override
	public String[] getArguments()
	{
		return arguments;
	}

	@Override
	public String getMessage()
	{
		// With no message of its own, the message of the cause is reported instead.
		String message = super.getMessage();
		// Built with a cause whose message is "x" and no default message, getMessage returns "x".
		// Built from a code alone, it returns null.
		if (message == null && getCause() != null)
		{
			return getCause().getMessage();
		}
		return message;
	}

	/**
	 * Unlike getMessage, this looks only at the cause.
	 */
	public String getCauseMessage()
	{
		return getCause() != null ? getCause().getMessage() : null;
	}
}
