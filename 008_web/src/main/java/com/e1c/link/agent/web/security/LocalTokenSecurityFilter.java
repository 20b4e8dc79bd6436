/*
 * A servlet filter that checks a request's "token" parameter against
 * ControlPanelService.isSecurityToken. When the token passes, it builds an authentication for the
 * current Windows user with the single authority ROLE_ADMIN, stores it in the
 * SecurityContextHolder and lets the success handler answer the request. A request with no token,
 * a rejected token, or no service injected goes down the chain unchanged. setControlPanelService
 * must be called before tokens can be accepted; until then, each token only produces a warning.
 */
package com.e1c.link.agent.web.security;

import com.e1c.link.agent.api.ControlPanelService;
import com.e1c.link.agent.common.WindowsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Logs a request in as ROLE_ADMIN when its "token" parameter passes the control panel check and
 * redirects it; any other request continues the chain.
 */
public class LocalTokenSecurityFilter extends GenericFilterBean
{
	private static final Logger LOG = LoggerFactory.getLogger(LocalTokenSecurityFilter.class); 

	private ControlPanelService controlPanelService;
	/**
	 * SavedRequestAwareAuthenticationSuccessHandler redirects to the request that was saved before
	 * login if one exists, and otherwise to its default target URL.
	 */
	private AuthenticationSuccessHandler successHandler = new SavedRequestAwareAuthenticationSuccessHandler();
	
	public LocalTokenSecurityFilter()
	{
		
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		
		// getParameter reads the query string and form-encoded body parameters alike, so the token
		// can arrive either way.
		String token = req.getParameter("token");
		if(token != null) 
		{
			if(this.controlPanelService == null){
				LOG.warn("ControlPanelService is not set for security filter");
			} else {
				
				LOG.debug("Checking local security token");
				if(this.controlPanelService.isSecurityToken(token)){
					LOG.debug("Authenticating under link-agent operator"); 
					Collection<? extends GrantedAuthority> authorities = 
							Arrays.asList(new SimpleGrantedAuthority("ROLE_ADMIN"));
					// The credentials are left null; the principal is the name WindowsUtils
					// reports for the current Windows user, not anything taken from the request.
					UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(
							WindowsUtils.getCurrentWindowsUsername(), null, authorities);
					SecurityContextHolder.getContext().setAuthentication(auth);
					// The success handler redirects and commits the response, so the chain
					// below does not run.
					successHandler.onAuthenticationSuccess(req, res, auth);
					return;
				} else {
					// A rejected token is only logged, not answered with an error status, so the
					// request continues down the chain unauthenticated.
					LOG.error("Invalid local secruity token. Anonymous authentication has failed.");
				}
			}
		}
		// This call is reached only when no authentication was stored above, so downstream filters
		// see the security context unchanged by this filter.
		chain.doFilter(request, response);
	}
	
	public ControlPanelService getControlPanelService()
	{
		return controlPanelService;
	}
	public void setControlPanelService(ControlPanelService controlPanelService)
	{
		this.controlPanelService = controlPanelService;
	}

}
