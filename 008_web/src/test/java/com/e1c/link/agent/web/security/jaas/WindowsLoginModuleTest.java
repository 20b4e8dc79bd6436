package com.e1c.link.agent.web.security.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.junit.Test;

public class WindowsLoginModuleTest {

	private static LoginContext context(final String name, final String password) throws Exception {
		Configuration configuration = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String app) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(WindowsLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						Collections.<String, Object>emptyMap()) };
			}
		};
		return new LoginContext("windows", new Subject(), callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(name);
				} else {
					((PasswordCallback) callback).setPassword(password.toCharArray());
				}
			}
		}, configuration);
	}

	@Test
	public void admitsAnAdministratorWithItsGroupsAndRefusesAWrongPassword() throws Exception {
		LoginContext login = context("AGENT\\admin", "admin-secret");
		login.login();

		Set<WindowsPrincipal> principals = login.getSubject().getPrincipals(WindowsPrincipal.class);
		assertEquals(1, principals.size());
		WindowsPrincipal principal = principals.iterator().next();
		assertTrue(principal.getName().startsWith("admin@"));
		assertTrue(principal.getWindowsGroups().containsKey("S-1-5-32-544"));
		assertEquals(Collections.singleton("ROLE_ADMIN"), new WindowsAuthorityGranter().grant(principal));

		try {
			context("admin", "wrong").login();
			fail("a wrong password was admitted");
		} catch (FailedLoginException expected) {
		}
	}

	@Test
	public void admitsTheAgentsOwnerWhoIsNoAdministratorAsTheAgentsAdministrator() throws Exception {
		String owner = System.getProperty("user.name");
		System.setProperty("user.name", "user");
		try {
			LoginContext login = context("user", "user-secret");
			login.login();
			WindowsPrincipal principal = login.getSubject().getPrincipals(WindowsPrincipal.class).iterator().next();
			assertEquals(Collections.singleton("ROLE_ADMIN"), new WindowsAuthorityGranter().grant(principal));
		} finally {
			System.setProperty("user.name", owner);
		}
	}
}
