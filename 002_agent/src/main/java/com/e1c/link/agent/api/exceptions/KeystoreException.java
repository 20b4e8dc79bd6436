package com.e1c.link.agent.api.exceptions;

/**
 * A failure to read, write or build the agent keystore.
 */
public class KeystoreException extends LinkAgentException
{

	private static final long serialVersionUID = -5148229470180432290L;

	public KeystoreException(String code, String defaultMessage, Throwable cause)
	{
		super(code, defaultMessage, cause);
	}

	/**
	 * The arguments go with the message code.
	 */
	public KeystoreException(String code, String[] arguments, String defaultMessage, Throwable cause)
	{
		super(code, arguments, defaultMessage, cause);
	}
}
