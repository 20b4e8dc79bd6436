package com.e1c.link.agent.web.model;

import javax.validation.constraints.Pattern;

/**
 * The host name chosen for a new certificate under the base domain, or the FQDN of a host whose
 * certificate is restored.
 */
public class CertificateSignRequest 
{
	/** one DNS label */
	@Pattern(regexp = "^[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?$")
	private String hostname;
	private String fqdn;

	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getFqdn() {
		return fqdn;
	}
	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}
}
