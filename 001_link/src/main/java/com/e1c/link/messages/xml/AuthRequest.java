/*
 * JAXB message bean carrying the agent's login to the server: username, password and agent
 * version, plus the protocol version and whether SSL is on the agent. The annotations fix the
 * element name and the field order in the XML, and JAXB builds new instances through
 * ObjectFactory.createAuthRequest. Properties are read and written through the getter and setter
 * pairs.
 */
package com.e1c.link.messages.xml;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Login and password of the agent, sent in USERAUTH_REQUEST.
 * 
 * @see ObjectFactory
 */
@XmlRootElement(name = "authRequest")
@XmlType(propOrder = { "username", "password", "version", "protocolVersion", "sslOnAgent" }, factoryClass = ObjectFactory.class, factoryMethod = "createAuthRequest")
public class AuthRequest {
	private String username;
	private String password;
	private String version;
	private String protocolVersion;
	// A primitive, so a new instance holds false until setSslOnAgent is called.
	private boolean sslOnAgent;

	public AuthRequest() {
		super();
	}

	// Leaves protocolVersion null and sslOnAgent false; those are set through their setters.
	public AuthRequest(String username, String password, String version) {
		this();
		this.username = username;
		this.password = password;
		this.version = version;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public boolean isSslOnAgent() {
		return sslOnAgent;
	}

	public void setSslOnAgent(boolean sslOnAgent) {
		this.sslOnAgent = sslOnAgent;
	}
}
