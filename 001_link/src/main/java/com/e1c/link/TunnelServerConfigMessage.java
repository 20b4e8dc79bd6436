/*
 * Serializable carrier of tunnel server settings: certificate enrolment protocol and URLs, an auth
 * map, the auth service URL, and the protocol and agent versions. Every field is a plain String
 * set and read through its accessor pair, with no validation or defaults, so an unset field stays
 * null.
 */
package com.e1c.link;

import java.io.Serializable;

public class TunnelServerConfigMessage implements Serializable {

	/**
	 * The fixed serialization id lets instances serialized before compatible field changes still
	 * deserialize afterwards.
	 */
	private static final long serialVersionUID = 8135424662027259063L;
	private String certEnrolProtocol;
	private String certEnrolUrl;
	private String certEnrolAuthUrl;
	private String certEnrolAuthMap;
	private String authServiceUrl;
	private String protocolVersion;
	private String agentVersion;
	
	public String getCertEnrolProtocol() {
		return certEnrolProtocol;
	}
	public void setCertEnrolProtocol(String certEnrolProtocol) {
		this.certEnrolProtocol = certEnrolProtocol;
	}
	public String getCertEnrolUrl() {
		return certEnrolUrl;
	}
	public void setCertEnrolUrl(String certEnrolUrl) {
		this.certEnrolUrl = certEnrolUrl;
	}
	public String getCertEnrolAuthUrl() {
		return certEnrolAuthUrl;
	}
	public void setCertEnrolAuthUrl(String certEnrolAuthUrl) {
		this.certEnrolAuthUrl = certEnrolAuthUrl;
	}
	public String getCertEnrolAuthMap() {
		return certEnrolAuthMap;
	}
	public void setCertEnrolAuthMap(String certEnrolAuthMap) {
		this.certEnrolAuthMap = certEnrolAuthMap;
	}
	public String getAuthServiceUrl() {
		return authServiceUrl;
	}
	public void setAuthServiceUrl(String authServiceUrl) {
		this.authServiceUrl = authServiceUrl;
	}
	public String getProtocolVersion() {
		return protocolVersion;
	}
	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	public String getAgentVersion() {
		return agentVersion;
	}
	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

}
