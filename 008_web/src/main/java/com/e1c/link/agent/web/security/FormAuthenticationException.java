/*
 * An AuthenticationException that also carries a message code and arguments through
 * LinkAgentThrowable. The code is null unless passed to the constructor or set later.
 */
package com.e1c.link.agent.web.security;

import com.e1c.link.agent.api.exceptions.LinkAgentThrowable;

import org.springframework.security.core.AuthenticationException;

public class FormAuthenticationException extends AuthenticationException implements LinkAgentThrowable
{

	private static final long serialVersionUID = 7862068886514884478L;
	private String code;
	private String[] arguments;
	
	public FormAuthenticationException(String msg)
	{
		super(msg);
	}
	
	public FormAuthenticationException(String code, String defaultMessage) {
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
	
	@Override
	public String toString()
	{
		// Example: code "E1" with message "Bad login" prints
		// "com.e1c.link.agent.web.security.FormAuthenticationException: [E1] Bad login". A missing
		// code prints as null.
		return this.getClass().getCanonicalName() + ": [" + this.getCode() + "] " + this.getMessage(); 
	}
	
    public String[] getArguments()
    {
		// Never returns null: when no arguments were set, it returns the inherited BLANK_ARGUMENTS
		// constant.
		if(this.arguments == null) return BLANK_ARGUMENTS;
		return this.arguments;
	}

    public void setArguments(String[] arguments)
    {
		this.arguments = arguments;
	}
		
}
