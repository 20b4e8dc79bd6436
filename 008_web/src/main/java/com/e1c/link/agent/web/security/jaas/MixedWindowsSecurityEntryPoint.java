/*
 * Spring Security entry point whose commence only writes one debug line. It sets no status, header
 * or body and does not throw, so the response is left exactly as it arrived.
 */
package com.e1c.link.agent.web.security.jaas;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class MixedWindowsSecurityEntryPoint
			implements AuthenticationEntryPoint {

	
	private static final Logger LOG = LoggerFactory.getLogger(MixedWindowsSecurityEntryPoint.class);

	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
			throws IOException, ServletException {
		
		LOG.debug("Entry point for mixed windows security... for localhost - NTLM");
	}

}
