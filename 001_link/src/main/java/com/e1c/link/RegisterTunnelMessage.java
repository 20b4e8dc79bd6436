/*
 * Serializable message that carries tunnel registration data. Each constructor fills a different
 * subset of fields: a name-to-port tunnel map with the server IP, a per-service set of port
 * mappings, or a link or host registration with its port mappings and status. Every field a
 * constructor does not set stays null or zero. Collections are stored by reference, so later
 * changes the caller makes to them show in the message.
 */
package com.e1c.link;

import com.e1c.link.messages.xml.PortMappingInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class RegisterTunnelMessage implements Serializable{

	/**
	 * The pinned serialization id keeps serialized forms of this class readable across compatible
	 * field changes.
	 */
	private static final long serialVersionUID = -3996302343101176714L;
	private Map<String,Integer> tunnelsMapping;
	private Set<PortMappingInfo> registerInfo;
	private Map<String, Set<PortMappingInfo>> serviceMap;

	private String tunnelServerIp;
	private String sslId;
	private String hostname;
	private String linkname;
	private String username;
	private int status;

	public RegisterTunnelMessage( ) {}

	/**
	 * Fills only the tunnel map and server IP; hostname, linkname, register info and service map
	 * stay null, and status stays 0.
	 */
	public RegisterTunnelMessage(Map<String,Integer> tunnelsMapping, String tunnelServerIp) {
		this.tunnelsMapping = tunnelsMapping;
		this.tunnelServerIp = tunnelServerIp;
	}
	public RegisterTunnelMessage(Map<String,Set<PortMappingInfo>> serviceMap) {
		setServiceMap(serviceMap);
	}

	/**
	 * Link form: sets linkname and leaves hostname and username null. The host form below sets
	 * hostname and username and leaves linkname null.
	 */
	public RegisterTunnelMessage(String linkname, String tunnelServerIp, Set<PortMappingInfo> registerSet, int status ) {
		this();
		setLinkname(linkname);
		setTunnelServerIp(tunnelServerIp);
		setRegisterInfo(registerSet);
		setStatus(status);
	}

	public RegisterTunnelMessage(String hostname, String tunnelServerIp, String username, Set<PortMappingInfo> registerSet, int status ) {
		this();
		setHostname(hostname);
		setTunnelServerIp(tunnelServerIp);
		setUsername(username);
		setRegisterInfo(registerSet);
		setStatus(status);
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setLinkname(String linkname) {
		this.linkname = linkname;
	}

	public String getLinkname() {
		return linkname;
	}


	public String getTunnelServerIp() {
		return tunnelServerIp;
	}

	public void setTunnelServerIp(String tunnelServerIp) {
		this.tunnelServerIp = tunnelServerIp;
	}


	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTunnelsMapping(Map<String,Integer> tunnelsMapping) {
		this.tunnelsMapping = tunnelsMapping;
	}

	public Map<String,Integer> getTunnelsMapping() {
		return tunnelsMapping;
	}

	public Set<PortMappingInfo> getRegisterInfo() {
		return registerInfo;
	}

	public void setRegisterInfo(Set<PortMappingInfo> registerSet) {
		this.registerInfo = registerSet;
	}

	public Map<String, Set<PortMappingInfo>> getServiceMap() {
		return serviceMap;
	}

	public void setServiceMap(Map<String, Set<PortMappingInfo>> serviceMap) {
		this.serviceMap = serviceMap;
	}

	public String getSslId() {
		return sslId;
	}

	public void setSslId(String sslId) {
		this.sslId = sslId;
	}
}
