/*
 * Holds a set of port mappings sent as the portForwardingRequest XML root, created through
 * ObjectFactory. Callers fill it with either add overload, and toString renders the entries as a
 * bracketed, comma-separated list.
 */
package com.e1c.link.messages.xml;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "portForwardingRequest")
@XmlType(factoryClass=ObjectFactory.class, factoryMethod="createPortForwardingRequest")
public class PortForwardingRequest {
	
	/**
	 * The set is wrapped in a portMappings element. As a HashSet, an entry equal to one already
	 * present is not stored again.
	 */
	@XmlElementWrapper(name="portMappings")
	private Set<PortMappingInfo> portMapping;
	
	public PortForwardingRequest () {
		super();
		portMapping = new HashSet<PortMappingInfo>();
	}
	
	/**
	 * Returns false when the set already holds an equal entry.
	 */
	public boolean add(PortMappingInfo portMappingInfo) {
		return portMapping.add(portMappingInfo);
	}
	
	/**
	 * Builds the PortMappingInfo itself and discards the set's result, so a duplicate is skipped
	 * without notice.
	 */
	public void add(String hostname, int service, int serverPort, String message) {
		portMapping.add(new PortMappingInfo(hostname, service, serverPort, message));
	}
	
	public Set<PortMappingInfo> getPortMapping() {
		return portMapping;
	}
	
	@Override
	public String toString() {
		// An empty set yields "[]" and two entries A and B yield "[A,B]". The emptiness guard
		// below keeps the opening bracket from being deleted when nothing was appended.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (PortMappingInfo pinfo : portMapping) {
			sb.append(pinfo).append(",");
		}
		// drop the trailing comma, if any
		if (!portMapping.isEmpty()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		return sb.toString();
	}

}
