package com.e1c.link.agent.api.exceptions;

/**
 * A failure that carries a message code and its arguments beside the default message.
 */
public interface LinkAgentThrowable
{

	/**
	 * A shared empty array, which cannot be changed because it has no elements.
	 */
	String[] BLANK_ARGUMENTS = new String[0];

	String getCode();

	String[] getArguments();
}
