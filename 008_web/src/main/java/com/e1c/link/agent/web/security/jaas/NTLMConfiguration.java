/*
 * JAAS configuration that knows one application name, "testNTLM" compared case-insensitively, and
 * maps it to one REQUIRED NTLMLoginModule entry with one test option. Any other name gets null,
 * and a null name throws.
 */
package com.e1c.link.agent.web.security.jaas;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class NTLMConfiguration extends Configuration {
	
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		if (name.equalsIgnoreCase("testNTLM")) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("testOption", "I am THE TEST!");
			final AppConfigurationEntry entry = 
				new AppConfigurationEntry("com.e1c.link.agent.web.security.jaas.NTLMLoginModule" , 
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, m);
				return new AppConfigurationEntry[]{entry};
		}
		return null;
	}
	
}
