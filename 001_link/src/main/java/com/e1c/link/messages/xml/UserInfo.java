/*
 * Describes the current user in a userInfo XML root, with the username first and then a hosts
 * list, created through ObjectFactory. Hosts can be set directly as strings or filled from
 * ServiceHost objects by their hostnames.
 */
package com.e1c.link.messages.xml;

import com.e1c.link.ServiceHost;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Сообщение о текущем пользователе от сервера.
 * 
 * @see ObjectFactory
 * 
 */
@XmlRootElement(name = "userInfo")
@XmlType(propOrder={"username", "hosts"}, factoryClass=ObjectFactory.class, factoryMethod="createUserInfo")
public class UserInfo {
	private String username;
	private Set<String> hosts = new HashSet<String>();

	public UserInfo() {
		super();
	}
	
	public UserInfo(String username) {
		this();
		this.username = username;
	}

	@XmlElement
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Set<String> getHosts() {
		return hosts;
	}

	// Writes one host element per entry inside a hosts wrapper. This setter replaces the whole
	// set, whereas setServiceHosts adds to it.
	@XmlElementWrapper(name = "hosts")
	@XmlElement(name = "host")
	public void setHosts(Set<String> hosts) {
		this.hosts = hosts;
	}
	
	// Adds each host's hostname to the current set instead of replacing it. A null argument is
	// ignored, and equal hostnames are stored once.
	public void setServiceHosts(Set<? extends ServiceHost> hosts) {
		if (hosts != null) {
			for (ServiceHost host:hosts)
				this.hosts.add(host.getHostname());
		}
	}

}
