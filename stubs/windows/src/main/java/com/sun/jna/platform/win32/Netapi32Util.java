/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class Netapi32Util {

	/**
	 * The DNS domain of the host, or WORKGROUP for a host in none.
	 */
	public static String getDomainName(String computerName) {
		try {
			// computerName is ignored here, and Windows asks that computer.
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			int dot = host.indexOf('.');
			return dot > 0 ? host.substring(dot + 1) : "WORKGROUP";
		} catch (UnknownHostException e) {
			return "WORKGROUP";
		}
	}
}
