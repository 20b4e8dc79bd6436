/*
 * Lists the link services; the only one is HTTP, with service id 80 and active by default. Each
 * service holds its option preferences with their default values, and a static map finds services
 * by id in declaration order.
 */
package com.e1c.link.agent.model;

import java.util.LinkedHashMap;
import java.util.Map;

public enum LinkServices
{
	/**
	 * HTTP is given null options here; the static block below replaces them.
	 */
	HTTP(80, true, null);
	private int serviceId;
	private boolean activeByDefault;
	private Map<? extends LinkServicePrefs, Object> optionKeys;
	/**
	 * Declared before the static block, so the map is created before the block fills it.
	 */
	private static Map<Integer, LinkServices> serviceMap = new LinkedHashMap<Integer, LinkServices>();

	/**
	 * Enum constants exist before this block runs, so it can attach the options. Each option
	 * defaults to false, and the LinkedHashMap keeps browser before client.
	 */
	static
	{
		final Map<LinkServicePrefs, Object> httpOptions = new LinkedHashMap<LinkServicePrefs, Object>();
		httpOptions.put(LinkServicePrefs.OPTION_HTTP_BROWSER, false);
		httpOptions.put(LinkServicePrefs.OPTION_HTTP_1C_CLIENT, false);
		HTTP.setOptionKeys(httpOptions);
		for (LinkServices linkService : values())
		{
			serviceMap.put(linkService.getServiceId(), linkService);
		}
	}

	private LinkServices(int serviceId, boolean activeByDefault, Map<? extends LinkServicePrefs, Object> optionKeys)
	{
		this.serviceId = serviceId;
		this.activeByDefault = activeByDefault;
		this.optionKeys = optionKeys;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public boolean isActiveByDefault()
	{
		return activeByDefault;
	}

	public Map<? extends LinkServicePrefs, Object> getOptionKeys()
	{
		return optionKeys;
	}

	private void setOptionKeys(Map<? extends LinkServicePrefs, Object> optionKeys)
	{
		this.optionKeys = optionKeys;
	}

	/**
	 * Returns the map field itself, so a caller's changes affect every later lookup.
	 */
	public static Map<Integer, LinkServices> getServiceMap()
	{
		return serviceMap;
	}
}
