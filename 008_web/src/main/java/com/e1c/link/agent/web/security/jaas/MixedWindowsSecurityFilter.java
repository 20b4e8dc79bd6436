/*
 * Spring Security processing filter for one login URL, "/login.do" by default, that picks form
 * login or Windows (Negotiate/NTLM) login per request. Requests to other URLs pass straight down
 * the chain. A request without a windowsAuth parameter goes through attemptAuthentication, which
 * hands trimmed form credentials to the AuthenticationManager. A request with that parameter is
 * handled by the Waffle provider collection, which must be set through setProvider beforehand.
 * That path rejects guests and builds a WindowsAuthenticationToken that holds ROLE_ADMIN only for
 * the agent owner or a local administrator. Both paths end in the base class's
 * successfulAuthentication or unsuccessfulAuthentication handlers.
 */
package com.e1c.link.agent.web.security.jaas;

import com.e1c.link.agent.common.WindowsUtils;
import com.e1c.link.agent.web.security.FormAuthenticationException;
import com.e1c.link.agent.web.security.NegotiateAuthenticationException;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.spring.GrantedAuthorityFactory;
import waffle.spring.WindowsAuthenticationToken;
import waffle.util.AuthorizationHeader;
import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.PrincipalFormat;

public class MixedWindowsSecurityFilter extends AbstractAuthenticationProcessingFilter {

	private static final Logger LOG = LoggerFactory.getLogger(MixedWindowsSecurityFilter.class);


	/**
	 * Stays null until setProvider is called; the Windows branch of doFilter throws
	 * ServletException while it is null.
	 */
	private SecurityFilterProviderCollection _provider;

	/**
	 * Both formats are passed to the WindowsPrincipal built for each Windows login.
	 */
	private PrincipalFormat _principalFormat = PrincipalFormat.fqn;

	private PrincipalFormat _roleFormat = PrincipalFormat.fqn;

	private GrantedAuthorityFactory _grantedAuthorityFactory = new EmptyGrantedAuthorityFactory();

	/**
	 * The only authority a Windows token can end up holding, added only when
	 * isAuthorizedWindowsUser returns true.
	 */
	private GrantedAuthority _defaultGrantedAuthority = new SimpleGrantedAuthority("ROLE_ADMIN");
	
	public static final String SECURITY_FORM_USERNAME_KEY = "username";
    public static final String SECURITY_FORM_PASSWORD_KEY = "password";
	/**
	 * Request parameter names read by obtainUsername and obtainPassword.
	 */
	private String usernameParameter = SECURITY_FORM_USERNAME_KEY;
    private String passwordParameter = SECURITY_FORM_PASSWORD_KEY;
	
    /**
     * NullAuthenticatedSessionStrategy does nothing, and no setter exists here, so the
     * onAuthentication calls in doFilter have no effect.
     */
    private SessionAuthenticationStrategy sessionStrategy = new NullAuthenticatedSessionStrategy();
    

	public MixedWindowsSecurityFilter() {
		this("/login.do");
	}
	
	protected MixedWindowsSecurityFilter(String defaultFilterProcessesUrl) {
		super(defaultFilterProcessesUrl);
	}


	/**
	 * Replaces the base doFilter entirely. Only the pass-through branch calls chain.doFilter
	 * itself; every other branch returns after handling the login.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		LOG.debug("Mixed security filter");
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		// Only parameter names are logged, never their values, so the password does not reach the
		// log.
		LOG.debug("{} {} , contentlength: {}, parameters: {}",
				new Object[]{req.getMethod(), req.getRequestURI(),  req.getContentLength(),
				StringUtils.join(Collections.list(request.getParameterNames()), ", ")});
		
		
		if (!requiresAuthentication(req, resp)) {
            chain.doFilter(request, response);

            return;
        }
		
		LOG.debug("Processign authentication....");
		
		// The windowsAuth parameter decides the path: when it is absent, the request is treated as
		// a form login.
		if (!isWindowsAuthenticationRequired(req)) {
			LOG.debug("... processing FORM-LOGIN");
			Authentication authentication;
			try {
                authentication = attemptAuthentication(req, resp);

                // A null result ends the request without calling either handler.
                if (authentication == null) {
                    return;
                }

                sessionStrategy.onAuthentication(authentication, req, resp);
            }
            catch (InternalAuthenticationServiceException failed) {
                LOG.error(
                    "An internal error occurred while trying to authenticate the user.",
                    failed);
                AuthenticationException ex = new FormAuthenticationException(failed.getMessage());
                unsuccessfulAuthentication(req, resp, ex);

                return;
            }
            catch (AuthenticationException failed) {
                // Authentication failed
               LOG.warn("Authentication failed: {}", failed.toString());
				// A FormAuthenticationException goes to the failure handler as it is. Any other
				// failure is wrapped with the "security.error.login.authenticatioFailed" key, and
				// its message is also passed as the only argument.
				if (failed instanceof FormAuthenticationException) {
					unsuccessfulAuthentication(req, resp, failed);
				} else {
					FormAuthenticationException ex = new FormAuthenticationException("security.error.login.authenticatioFailed",
						failed.getMessage());
					ex.setArguments(new String[]{failed.getMessage()});
					unsuccessfulAuthentication(req, resp, ex);
				}
				
                return;
            }
            // Authentication success
            successfulAuthentication(req, resp, chain, authentication);

			return;
		} 
	
		LOG.debug("... widnows authentication (NTLM)");
		
		if (_provider == null) {
			throw new ServletException("Missing NegotiateEntryPoint.Provider");
		}
		
		
		// With no Authorization header, the provider's challenge headers are sent and the status
		// is set to 401. The failure handler then receives an empty-data
		// NegotiateAuthenticationException, and the cancel reason is stored under the
		// wrongIdentity attribute key.
		final AuthorizationHeader authorizationHeader = new AuthorizationHeader(req);
		if (authorizationHeader.isNull()) {
			LOG.debug("AuthorizationHeader is NULL");
			request.setAttribute("com.e1c.link.agent.web.security.wrongIdentity",
			"NTLM canceled");
			_provider.sendUnauthorized(resp);
			
			NegotiateAuthenticationException ex = new NegotiateAuthenticationException("security.error.emptyAuthData", 
					"Empty authentication");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			unsuccessfulAuthentication(req, resp, ex);
			return;
		} 
		
		// Only security packages the provider supports are processed. Any other package is logged,
		// and the method returns without writing to the response.
		if (_provider.isSecurityPackageSupported(authorizationHeader.getSecurityPackage())) {

			IWindowsIdentity windowsIdentity = null;
			
			try {
                windowsIdentity = _provider.doFilter(req, resp);
                // A null identity ends the request. It sets a plain "wrongIdentity" attribute, not
                // the namespaced key used elsewhere, and calls no handler.
                if (windowsIdentity == null) {
                    LOG.error("Window identity not provided");
                    request.setAttribute("wrongIdentity", true);

                    return;
                }
			} catch (Exception e) {
				LOG.warn("error logging in user: {} [{}] ", e.getMessage(), e);
				
				request.setAttribute("com.e1c.link.agent.web.security.wrongIdentity", 
					e.getMessage());
				_provider.sendUnauthorized(resp);
				
				NegotiateAuthenticationException ex = new NegotiateAuthenticationException("security.error.login.authenticatioFailed", 
					e.getMessage());
					ex.setStep(3);
				
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
											
				unsuccessfulAuthentication(req, resp, ex);
								
				return;
			}
			
			// A guest gets a 401 through sendUnauthorized with "Connection: close", and the
			// failure handler is not called.
			if (windowsIdentity.isGuest()) {
				LOG.warn("guest login disabled: {}", windowsIdentity.getFqn());
				request.setAttribute("com.e1c.link.agent.web.security.wrongIdentity", 
				windowsIdentity.getFqn());
				sendUnauthorized(resp, true);
				            
				return;
			}
			try {
				LOG.debug("logged in user: {} ({})", windowsIdentity.getFqn(), windowsIdentity.getSidString());
				final waffle.servlet.WindowsPrincipal principal = new waffle.servlet.WindowsPrincipal(windowsIdentity,
						_principalFormat, _roleFormat);
				LOG.debug("roles: {}", principal.getRolesString());
				final WindowsAuthenticationToken authentication = new WindowsAuthenticationToken(principal,
						_grantedAuthorityFactory, _defaultGrantedAuthority);
				// Clearing drops whatever the token constructor added, so the final authority set
				// is either empty or only _defaultGrantedAuthority.
				authentication.getAuthorities().clear();
				// An unauthorized user is still passed to successfulAuthentication, just with no
				// authorities.
				if (!isAuthorizedWindowsUser(windowsIdentity)) {
					LOG.warn("{} is not local admin or link-agent user", windowsIdentity.getFqn());
									   
				} else {
					authentication.getAuthorities().add(_defaultGrantedAuthority);
				}
				
				LOG.info("successfully logged in user: {}", windowsIdentity.getFqn());
				LOG.debug("{}", authentication.getAuthorities());

                sessionStrategy.onAuthentication(authentication, req, resp);

				
				successfulAuthentication(req, resp, chain, authentication);
			}
            catch (AuthenticationException failed) {

                LOG.error(
                        "An internal error occurred while trying to authenticate the user.",
                        failed);

                request.setAttribute("com.e1c.link.agent.web.security.wrongIdentity", 
				failed.getMessage());
				unsuccessfulAuthentication(req, resp, failed);				


                return;
            } finally {
				// The identity is disposed after success and after an AuthenticationException.
				windowsIdentity.dispose();	
			}
		} else {
			LOG.error("Security protocol {} is not supported", authorizationHeader.getSecurityPackage());
		}
		
		
	}
	
	
	 /**
	  * A null username becomes "" and is then trimmed. A null, empty or whitespace-only password
	  * is rejected before the manager is called, and the password is not trimmed. For example,
	  * username " bob " with password "x" produces the token ("bob", "x").
	  */
	 public Authentication attemptAuthentication(HttpServletRequest request,
            HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
        String username = obtainUsername(request);
        String password = obtainPassword(request);

		// The password is logged only as a mask: seven stars if it is non-empty, two otherwise.
		LOG.debug("attempting authenticate {} [pass:{}]", username, 
			( (password != null && password.length() > 0) ? "*******" : "**"));
        
		if (username == null) {
            username = "";
        }

        if (StringUtils.isBlank(password)) {
            throw new FormAuthenticationException("security.error.formLogin.emptyPassword",
                    "Empty passwords are not allowed for identification with HTML-form.");
        }
		
       

        username = username.trim();

        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);

		LOG.debug("Authenticating with {}", getAuthenticationManager().getClass());
        Authentication auth = this.getAuthenticationManager().authenticate(authRequest);
		LOG.debug("{} is authenticated! Class:{}", auth.getName(), auth.getClass());
		return auth;
        
    }

	public SecurityFilterProviderCollection getProvider() {
		return _provider;
	}

	public void setProvider(SecurityFilterProviderCollection provider) {
		this._provider = provider;
	}
	
	/**
	 * Only the parameter's presence counts, so "windowsAuth=" with an empty value also selects
	 * Windows login.
	 */
	protected boolean isWindowsAuthenticationRequired(HttpServletRequest request) {
		String winAuth = request.getParameter("windowsAuth");
		if (winAuth != null) {
			return true;
		}	
		return false;
	}


	/**
	 * Sends the provider's challenge headers, sets Connection to close or keep-alive, and sends a
	 * 401 error, then flushes. An IOException is rethrown unchecked. _provider must not be null
	 * here.
	 */
	protected void sendUnauthorized(HttpServletResponse response, boolean close) {
		LOG.debug("Send unauthorized");
		try {
			_provider.sendUnauthorized(response);
			if (close) {
				response.setHeader("Connection", "close");
			} else {
				response.setHeader("Connection", "keep-alive");
			}
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			response.flushBuffer();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Returns true if the user's SID equals the owner SID, or if any group SID equals the local
	 * administrators group SID. Both comparisons ignore case, and the first match returns at once.
	 */
	protected boolean isAuthorizedWindowsUser(IWindowsIdentity windowsIdentity) {

		String ownerSid = WindowsUtils.getOwnerSid();

		LOG.info("Owner: {}", ownerSid);


		if (windowsIdentity.getSidString().equalsIgnoreCase(ownerSid)) {
			LOG.info("{} is owner", windowsIdentity.getFqn());
			return true;
		}

		String localAdminGroupSid = WindowsUtils.getLocalAdminGroupSid();

		LOG.info("Local admin group: {}", localAdminGroupSid);

		for (IWindowsAccount account : windowsIdentity.getGroups()) {

			if (account.getSidString().equalsIgnoreCase(localAdminGroupSid)) {
				LOG.info("Admin: {}", account.getSidString());
				return true;
			}

			LOG.debug("{}", account.getSidString());
		}

		return false;
	}
	
	/**
	 * Anything from the first ';' on is removed first, but only when the ';' is not at index 0.
	 * For example, with context "/agent", the URI "/agent/login.do;jsessionid=AB" becomes
	 * "/agent/login.do", which matches. The test is endsWith, so with an empty context,
	 * "/x/login.do" matches too.
	 */
	protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        String uri = request.getRequestURI();
        int pathParamIndex = uri.indexOf(';');

        if (pathParamIndex > 0) {
            // strip everything after the first semi-colon
            uri = uri.substring(0, pathParamIndex);
        }

        if("".equals(request.getContextPath())) {
            return uri.endsWith(getFilterProcessesUrl());
        }

        return uri.endsWith(request.getContextPath() + getFilterProcessesUrl());
    }

    protected String obtainPassword(HttpServletRequest request) {
		String pass = request.getParameter(passwordParameter);
		LOG.trace("Obtaining password from request. {}: {}", passwordParameter, pass != null ? "*******" : null);
        return pass;
    }

    protected String obtainUsername(HttpServletRequest request) {
        return request.getParameter(usernameParameter);
    }

}
