/*
 * Read-only view of a subscriber: login credentials, service level, hostname template,
 * custom-domain permission and its service hosts.
 */
package com.e1c.link;

import java.util.Set;

public interface ServiceSubscriber {

	public String getLoginName();
	public String getLoginPassword();
	public Set<? extends ServiceHost> getServiceHosts();
	public int getServiceLevel();
	public String getHostnameTemplate();
	public boolean isCustomDomainsAllowed();

}
