/*
 * Grants exactly one role, ROLE_ADMIN, to every principal passed to grant, whatever its class or
 * name; the principal must not be null, because the debug log reads its class and name first.
 */
package com.e1c.link.agent.web.security.jaas;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.jaas.AuthorityGranter;

public class BogusAuthorityGranter implements AuthorityGranter {

	private static final Logger LOG = LoggerFactory.getLogger(BogusAuthorityGranter.class);

	public Set<String> grant(Principal principal) {
		LOG.debug("Principal class:{}, Prinicipal:{}", principal.getClass(), principal.getName());
		Set<String> roles = new HashSet<String>();
		
		roles.add("ROLE_ADMIN");
		
		return roles;
	}
	
	
}
