/*
 * A checked exception for certificate enrollment failures. Besides the usual message and cause, it
 * can carry a message code and message arguments. The code and arguments are set only by the
 * constructors that take them or by their setters; otherwise they stay null.
 */
package com.e1c.link.agent.web.security;

public class CertificateEnrollmentException extends Exception {

	private static final long serialVersionUID = 5780931945439206197L;

    private String code;
    private String[] arguments;
    
    public CertificateEnrollmentException() {
        super();
    }

    public CertificateEnrollmentException(String message) {
        super(message);
    }

    public CertificateEnrollmentException(String code, String defaultMessage) {
        super(defaultMessage);
        this.setCode(code);
    }

    public CertificateEnrollmentException(Throwable cause) {
        super(cause);
    }

    public CertificateEnrollmentException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateEnrollmentException(String code, String defaultMessage, Throwable cause)
    {
        super(defaultMessage, cause);
        this.setCode(code);
    }
    
    public CertificateEnrollmentException(String code, String[] arguments, String defaultMessage, Throwable cause)
    {
        super(defaultMessage, cause);
        this.setCode(code);
        this.setArguments(arguments);
    }
    
	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	@Override
	public String getMessage() {
		// When no message was given, the cause's message is reported instead: for example, ("X",
		// null, cause) reports the cause's message. Note that the cause-only constructor already
		// stores cause.toString() as the message.
		String message = super.getMessage();
		if(message == null) {
			Throwable cause = super.getCause();
			if(cause != null) {
				return cause.getMessage();
			}			 
		}	
		return message;
	}
	
	/**
	 * Unlike getMessage, this always reads the direct cause's message, even when this exception
	 * has its own message, and returns null when there is no cause.
	 */
	public String getCauseMessage() {
		if(this.getCause() != null) {
			return this.getCause().getMessage(); 
		}
		return null;
	}

	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}

	public String[] getArguments() {
		return this.arguments;
	}
}
