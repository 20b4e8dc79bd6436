/*
 * Implements Waffle's authority factory by returning null for every WindowsAccount;
 * MixedWindowsSecurityFilter uses it as its default factory.
 */
package com.e1c.link.agent.web.security.jaas;

import org.springframework.security.core.GrantedAuthority;

import waffle.spring.GrantedAuthorityFactory;
import waffle.windows.auth.WindowsAccount;

public class EmptyGrantedAuthorityFactory implements GrantedAuthorityFactory {
	
	/*
	 * Игнорируем группы windows
	 * 
	 */

	public GrantedAuthority createGrantedAuthority(WindowsAccount windowsAccount) {
		
		return null;
	}

}
