/*
 * Carries a keystore file path, whether the keystore is secured, whether its password is stored,
 * and a host name. These are plain fields with no checks, so each value stays null or false until
 * its setter runs.
 */
package com.e1c.link.agent.web.model;

import java.nio.file.Path;

public class KeystoreInfo 
{
	private Path keystoreFilePath;
	private boolean secured;
	private boolean storePassword;
	private String fqdn;
	
	public Path getKeystoreFilePath() {
		return keystoreFilePath;
	}
	public void setKeystoreFilePath(Path keystoreFilePath) {
		this.keystoreFilePath = keystoreFilePath;
	}
	public boolean isSecured() {
		return secured;
	}
	public void setSecured(boolean secured) {
		this.secured = secured;
	}
	public boolean isStorePassword() {
		return storePassword;
	}
	public void setStorePassword(boolean storePassword) {
		this.storePassword = storePassword;
	}
	public String getFqdn() {
		return fqdn;
	}
	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}
	
	
}
