package com.e1c.link.messages.xml;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One port forwarding entry: the requested public host name, the service id (443 the link
 * itself, 80 plain http, others extra services), the port on the server (-1 for none) and an
 * optional message. Entries are equal when host name, service and server port are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "hostname", "service", "serverPort", "message" })
public class PortMappingInfo implements Serializable {

	private static final long serialVersionUID = 2204578474539781245L;

	private String hostname;
	private int service;
	private int serverPort;
	private String message;

	// JAXB needs this no-argument constructor to build entries while reading, because fields are
	// filled directly.
	public PortMappingInfo() {
		super();
	}

	public PortMappingInfo(String hostname, int service, int serverPort, String message) {
		this.hostname = hostname;
		this.service = service;
		this.serverPort = serverPort;
		this.message = message;
	}

	public String getHostname() {
		return hostname;
	}

	public int getService() {
		return service;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getMessage() {
		return message;
	}

	// The message is left out, so entries that differ only in their message are equal.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof PortMappingInfo)) return false;
		PortMappingInfo other = (PortMappingInfo) obj;
		return service == other.service && serverPort == other.serverPort
				&& Objects.equals(hostname, other.hostname);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals so that equal entries hash alike.
		return Objects.hash(hostname, service, serverPort);
	}

	@Override
	public String toString() {
		// Prints, for example, "host.example.test:8080->18080 ok", and leaves off the message part
		// when it is null.
		return hostname + ":" + service + "->" + serverPort + (message == null ? "" : " " + message);
	}
}
