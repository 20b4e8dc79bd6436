/*
 * Describes one forwarded link service: its service number, an optional requested port and host
 * name, a forwarded target, an activity flag and free-form options. Calling setImmutable(true)
 * turns the object into a read-only template: every other setter then throws
 * IllegalStateException, and getOptions returns a copy instead of the live map. setImmutable
 * itself has no check, so calling setImmutable(false) makes the object editable again.
 * getForwardedSocket uses an explicitly set socket if there is one, and otherwise parses the
 * forwarded address string.
 */
package com.e1c.link.agent.web.model;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;

public class LinkService 
{
    /**
     * Bean validation limits service to 1..49151 and requestedPort to 1024..65535. They apply only
     * when a validator checks the object; the setters do not enforce them.
     */
    @DecimalMin(value="1")
    @DecimalMax(value="49151")
	private int service;
	
    @DecimalMin(value="1024")
    @DecimalMax(value="65535")
	private int requestedPort;
	
	private boolean portRequestEnabled = false;
	private boolean active = false;
	private String forwardedAddress;
	private InetSocketAddress socket;
	private String requestedHostname;
	private Map<String, Object> options;
	private boolean immutable = false;
	
	public LinkService() { 
	}	
	
	public LinkService(int service) {
		this.service = service;
	}
	
	/**
	 * The setter's immutability check cannot fire here, because immutable is still false while the
	 * object is being built.
	 */
	public LinkService(int service, boolean portRequestEnabled) {
		this.service = service;
		this.setPortRequestEnabled(portRequestEnabled);
	}
	
	public int getService() {
		return service;
	}
	public void setService(int service) {
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.service = service;
	}
	public int getRequestedPort() {
		return requestedPort;
	}
	public void setRequestedPort(int requestedPort) {
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.requestedPort = requestedPort;
	}
	public boolean isPortRequestEnabled() {
		return portRequestEnabled;
	}
	public void setPortRequestEnabled(boolean portRequestEnabled) {
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.portRequestEnabled = portRequestEnabled;
	}
	public String getForwardedAddress() {
		return this.forwardedAddress;
	}
	public void setForwardedAddress(String forwardedAddress) 
	{
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.forwardedAddress = forwardedAddress;
	}
	/**
	 * Returns the forwarded socket, or one built from the "host:port" forwarded address.
	 * @return forwarded socket, or null if none can be determined
	 */
	public InetSocketAddress getForwardedSocket() 
	{
		// An explicitly set socket takes priority over the address string when both are present.
		if(this.socket != null ) return this.socket;
		if(this.forwardedAddress == null) return null;
		
		String[] parts = this.forwardedAddress.split(":");
		if(parts.length < 2) return null;

		try
		{
			int port = Integer.parseInt(parts[1]);
			return new InetSocketAddress(parts[0], port);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
	/**
	 * Sets forwarded socket 
	 * @param forwardedSocket forwarded socket
	 */
	public void setForwardedSocket(InetSocketAddress forwardedSocket) 
	{
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.socket = forwardedSocket;
	}
	/**
	 * Returns what hostname was requested to forward.  
	 * @return hostname requested to forward
	 */
	public String getRequestedHostname() {
		return requestedHostname;
	}
	/**
	 * Sets what hostname was requested to forward.   
	 * @param requestedHostname hostname requested to forward to set
	 */
	public void setRequestedHostname(String requestedHostname) 
	{
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.requestedHostname = requestedHostname;
	}
	
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) 
	{
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.active = active;
	}
	public Map<String, Object> getOptions() 
	{
		// For a template the caller gets a new LinkedHashMap, so changes to the returned map never
		// reach the template. The copy is shallow, so the option values are still shared.
		if (this.immutable && this.options != null) {
			return new LinkedHashMap<String, Object>(this.options);
		}
		return options;
	}
	public void setOptions(Map<String, Object> options) 
	{
		if (this.immutable) {
			throw new IllegalStateException("Object is final and immutable");
		}
		this.options = options;
	}

	public boolean isImmutable() 
	{
		return immutable;
	}

	public void setImmutable(boolean immutable) 
	{
		this.immutable = immutable;
	}

	@Override
    public String toString(){
		StringBuilder sb = new StringBuilder();
		// Example: service 80, active and immutable gives "LinkService 80 is active and is
		// template".
		sb.append("LinkService ").append(this.getService()).append(" is ");
		if (this.isActive()) {
			sb.append("active");
		} else {
			sb.append("inactive");
		}
		if (this.isImmutable()) {
			sb.append(" and is template");
		}
		return sb.toString();
	}
	
	
}
