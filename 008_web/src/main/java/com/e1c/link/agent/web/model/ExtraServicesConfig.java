/*
 * Holds two independent groups of link services, extra and pilot, each with an on/off flag and a
 * map of services keyed by integer. Both flags start false and both maps start null until set.
 */
package com.e1c.link.agent.web.model;

import java.util.Map;

public class ExtraServicesConfig 
{
	private boolean extraServicesEnabled = false;
	private boolean pilotServicesEnabled = false;

	/**
	 * The setters store the caller's map itself and the getters return it, so changes made through
	 * either reference show up here.
	 */
	private Map<Integer, LinkService> extraServices;
	private Map<Integer, LinkService> pilotServices;

	public boolean isExtraServicesEnabled() 
	{
		return extraServicesEnabled;
	}
	public void setExtraServicesEnabled(boolean extraServicesEnabled) 
	{
		this.extraServicesEnabled = extraServicesEnabled;
	}
	public Map<Integer, LinkService> getExtraServices()
	{
		return extraServices;
	}
	public void setExtraServices(Map<Integer, LinkService> extraServices)
	{
		this.extraServices = extraServices;
	}

	public boolean isPilotServicesEnabled() 
	{
		return pilotServicesEnabled;
	}
	public void setPilotServicesEnabled(boolean pilotServicesEnabled) 
	{
		this.pilotServicesEnabled = pilotServicesEnabled;
	}
	public Map<Integer, LinkService> getPilotServices()
	{
		return pilotServices;
	}
	public void setPilotServices(Map<Integer, LinkService> pilotServices)
	{
		this.pilotServices = pilotServices;
	}
}
