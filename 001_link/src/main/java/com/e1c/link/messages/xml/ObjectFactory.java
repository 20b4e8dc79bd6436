/*
 * Registers static factory methods that JAXB calls, through the factoryClass and factoryMethod
 * settings in the message types' @XmlType, to create empty instances during unmarshalling.
 */
package com.e1c.link.messages.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public static AuthResponse createAuthResponse() {
		return new AuthResponse();
	}

	public static AuthRequest createAuthRequest() {
		return new AuthRequest();
	}
	
	public static PortForwardingRequest createPortForwardingRequest() {
		return new PortForwardingRequest();
	}
	
	public static UserInfo createUserInfo() {
		return new UserInfo();
	}

	public static LinkServersList createLinkServersList() {
		return new LinkServersList();
	}
}
