package com.e1c.link.agent.api;

/**
 * The web console: licence acceptance, certificate installer and the one-time login token.
 */
public interface ControlPanelService
{

	String getCertificateInstallerUrl();

	void setLicenseAccepted(boolean isAccepted);

	boolean isLicenseAccepted();

	String getSecurityToken();

	/**
	 * Compares a presented token with the one-time login token.
	 */
	boolean isSecurityToken(String token);
}
