package com.e1c.link.agent.web.security;

import com.e1c.link.agent.api.exceptions.LinkAgentThrowable;

import org.springframework.security.core.AuthenticationException;

/**
 * Failure of the Windows (Negotiate/NTLM) authentication, carrying a message code, arguments and
 * the step of the handshake at which it failed.
 */
public class NegotiateAuthenticationException extends AuthenticationException implements LinkAgentThrowable
{

	private static final long serialVersionUID = -3472903512836142390L;
	private String code;
	private String[] arguments;
	private int step;
	
	public NegotiateAuthenticationException(String code, String defaultMessage) {
		super(defaultMessage);
		this.setCode(code);
	}
	
	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
	
    public String[] getArguments()
    {
		if(this.arguments == null) return BLANK_ARGUMENTS;
		return this.arguments;
	}

    public void setArguments(String[] arguments)
    {
		this.arguments = arguments;
	}

	public int getStep()
	{
		return step;
	}

	public void setStep(int step)
	{
		this.step = step;
	}
}
