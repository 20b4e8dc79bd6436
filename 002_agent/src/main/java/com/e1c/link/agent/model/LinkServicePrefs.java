/*
 * Names the preference keys that a link service's settings are stored under, and ties each key to
 * the Java type of its value. SERVICES_ROOT and OPTIONS_NODE are nodes and have no type.
 */
package com.e1c.link.agent.model;

import java.util.HashMap;
import java.util.Map;

public enum LinkServicePrefs
{
	SERVICES_ROOT("services"), HOSTNAME("hostname", String.class), PORT("port", Integer.class), PORT_ON_SERVER(
			"portOnServer", Integer.class), REQUESTED_HOSTNAME("requestedHostname", String.class), IS_ACTIVE("active",
			Boolean.class), OPTIONS_NODE("options"), OPTION_HTTP_BROWSER("httpBrowser", Boolean.class), OPTION_HTTP_1C_CLIENT(
			"http1cClient", Boolean.class);

	private Class<?> valueClass;
	private String key;

	private static Map<String, Class<?>> classMap;

	/**
	 * Runs after all constants exist, so every key is mapped; node keys map to null, which
	 * getValueClass(String) returns the same way as for an unknown key.
	 */
	static
	{
		classMap = new HashMap<String, Class<?>>();
		for (LinkServicePrefs pref : values())
		{
			classMap.put(pref.getKey(), pref.getValueClass());
		}
	}

	private LinkServicePrefs(String key)
	{
		this.key = key;
	}

	private LinkServicePrefs(String key, Class<?> valueClass)
	{
		this.key = key;
		this.valueClass = valueClass;
	}

	public Class<?> getValueClass()
	{
		return valueClass;
	}

	public String getKey()
	{
		return key;
	}

	public static Class<?> getValueClass(String key)
	{
		return classMap.get(key);
	}

}
