/*
 * JAAS callback carrying a jCIFS NtlmPasswordAuthentication from a callback handler, which sets
 * it, to a login module, which reads it; null until set.
 */
package com.e1c.link.agent.web.security.jaas;

import javax.security.auth.callback.Callback;

import jcifs.smb.NtlmPasswordAuthentication;

public class NTLMCallback implements Callback {
	
	private NtlmPasswordAuthentication ntlmAuth;

    public NTLMCallback() {}
    
	public void setNTLMAuthentication(NtlmPasswordAuthentication ntlmAuth) {
        this.ntlmAuth = ntlmAuth;
    }

	public NtlmPasswordAuthentication getNTLMAuthentication() {
		return ntlmAuth;
	}
}
