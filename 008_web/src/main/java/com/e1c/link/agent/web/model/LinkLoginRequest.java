/*
 * Holds a login, password and PIN exactly as given, with no validation or trimming; each field
 * stays null until its setter runs.
 */
package com.e1c.link.agent.web.model;

public class LinkLoginRequest 
{
	private String linkLogin;
	private String linkPassword;
	private String linkPin;
	
	
	public String getLinkLogin() {
		return linkLogin;
	}
	public void setLinkLogin(String linkLogin) {
		this.linkLogin = linkLogin;
	}
	public String getLinkPassword() {
		return linkPassword;
	}
	public void setLinkPassword(String linkPassword) {
		this.linkPassword = linkPassword;
	}
	public String getLinkPin() {
		return linkPin;
	}
	public void setLinkPin(String linkPin) {
		this.linkPin = linkPin;
	}
	
	
}
