/*
 * Carries the server's set of Link servers and one target server as the linkServersList XML root.
 * Instances are built through ObjectFactory, and the servers are written first, then targetServer.
 */
package com.e1c.link.messages.xml;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Класс сообщения от сервера, содержащий список всех и один целевой сервера Link.
 * 
 * @see ObjectFactory
 * 
 */
@XmlRootElement(name = "linkServersList")
@XmlType(propOrder = { "servers", "targetServer" }, factoryClass = ObjectFactory.class, factoryMethod = "createLinkServersList")
public class LinkServersList {
	private Set<String> servers = new HashSet<String>();
	private String targetServer;

	public LinkServersList() {
		super();
	}

	public Set<String> getServers() {
		return servers;
	}

	// Servers go in a servers wrapper with one server element each. Being a HashSet, duplicates
	// collapse and their order is lost.
	@XmlElementWrapper(name = "servers")
	@XmlElement(name = "server")
	public void setServers(Set<String> servers) {
		this.servers = servers;
	}

	// This setter has no annotation, but the public get/set pair is still bound as the
	// targetServer element under JAXB's default public-member access.
	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	public String getTargetServer() {
		return targetServer;
	}
}
