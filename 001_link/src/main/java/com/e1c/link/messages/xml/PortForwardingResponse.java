/*
 * The reply counterpart of the forwarding request: the portForwardingResponse root carries the
 * same kind of port-mapping set plus the server host. Its @XmlType names no factory, so JAXB uses
 * the no-argument constructor, which creates the empty set before entries are read.
 */
package com.e1c.link.messages.xml;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "portForwardingResponse")
@XmlType()
public class PortForwardingResponse {
	
	/**
	 * Wrapped in a portMappings element; as a HashSet, equal entries are stored once.
	 */
	@XmlElementWrapper(name="portMappings")
	private Set<PortMappingInfo> portMapping;
	private String serverHost;
	
	public PortForwardingResponse () {
		super();
		portMapping = new HashSet<PortMappingInfo>();
	}
	
	public boolean add(PortMappingInfo portMappingInfo) {
		return portMapping.add(portMappingInfo);
	}
	
	/**
	 * Discards the set's add result, unlike the overload above, so a duplicate passes silently.
	 */
	public void add(String hostname, int service, int serverPort, String message) {
		portMapping.add(new PortMappingInfo(hostname, service, serverPort, message));
	}
	
	public Set<PortMappingInfo> getPortMapping() {
		return portMapping;
	}
	
	@Override
	public String toString() {
		// Produces output such as "[A,B]" for two entries and "[]" for none.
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

	/**
	 * A public get/set pair, so it is bound as a serverHost element under default access.
	 */
	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

}
