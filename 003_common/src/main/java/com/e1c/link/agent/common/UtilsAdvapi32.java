/*
 * Static pass-throughs to JNA's Advapi32Util for reading the Windows registry: subkey names, key
 * existence, one string value and all values of a key. Each method forwards its arguments
 * unchanged.
 */
package com.e1c.link.agent.common;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.TreeMap;

/**
 * Registry reads; a missing key or value throws Win32Exception.
 */
public class UtilsAdvapi32 {

	public static String[] registryGetKeys(WinReg.HKEY root, String key) {
		return Advapi32Util.registryGetKeys(root, key);
	}

	public static boolean registryKeyExists(WinReg.HKEY root, String key) {
		return Advapi32Util.registryKeyExists(root, key);
	}

	public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {
		return Advapi32Util.registryGetStringValue(root, key, value);
	}

	/**
	 * The TreeMap holds the key's values by value name, in sorted order.
	 */
	public static TreeMap<String, Object> registryGetValues(WinReg.HKEY root, String key) {
		return Advapi32Util.registryGetValues(root, key);
	}
}
