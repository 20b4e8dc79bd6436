/*
 * Maps a principal to role names. A WindowsPrincipal gets ROLE_ADMIN when one of its group SIDs is
 * the built-in Administrators SID, or when its name matches the agent owner; otherwise it gets an
 * empty set. Any other principal class gets ROLE_USER. Because a set is used, several matches
 * still yield a single ROLE_ADMIN.
 */
package com.e1c.link.agent.web.security.jaas;

import com.e1c.link.agent.common.WindowsUtils;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.jaas.AuthorityGranter;

public class WindowsAuthorityGranter implements AuthorityGranter {

	private static final Logger LOG = LoggerFactory.getLogger(WindowsAuthorityGranter.class);

	public Set<String> grant(Principal principal) {
		LOG.debug("Principal class:{}, Prinicipal:{}", principal.getClass(), principal.getName());
		Set<String> roles = new HashSet<String>();
		if (principal instanceof WindowsPrincipal) {
			WindowsPrincipal winPrincipal = (WindowsPrincipal)principal;
			Map<String, Advapi32Util.Account> groups = winPrincipal.getWindowsGroups();
			
			for (Map.Entry<String, Advapi32Util.Account> entry : groups.entrySet()) {
				// Groups mapped to a null account are skipped.
				if (entry.getValue() != null) {
					Advapi32Util.Account account = entry.getValue();
					
					WinNT.PSIDByReference psidRef = new WinNT.PSIDByReference();
					// IsWellKnownSid needs a binary SID, so the account's string SID is converted
					// first.
					Advapi32.INSTANCE.ConvertStringSidToSid(account.sidString, psidRef);
					
					if (Advapi32.INSTANCE.IsWellKnownSid(psidRef.getValue(), WinNT.WELL_KNOWN_SID_TYPE.WinBuiltinAdministratorsSid)) {
						roles.add("ROLE_ADMIN");
					}
					
					
				}
			}
			// the login module admits the agent's owner too, who administers the agent
			Advapi32Util.Account owner = Advapi32Util.getAccountBySid(WindowsUtils.getOwnerSid());
			// The owner's name and domain are joined as "name@domain" and compared ignoring case,
			// so "alice@CORP" matches a principal named "Alice@corp".
			if (winPrincipal.getName().equalsIgnoreCase(owner.name + "@" + owner.domain)) {
				roles.add("ROLE_ADMIN");
			}
		} else {
			roles.add("ROLE_USER");
		}
		return roles;
	}
	
	
}
