/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import standin.windows.Protection;

public abstract class Crypt32Util {

	/** ERROR_INVALID_DATA */
	private static final int INVALID_DATA = 13;

	public static byte[] cryptProtectData(byte[] data) {
		try {
			// Every failure is reported as INVALID_DATA, not as Windows's own code.
			return Protection.protect(data);
		} catch (Exception e) {
			throw new Win32Exception(INVALID_DATA);
		}
	}

	public static byte[] cryptUnprotectData(byte[] data) {
		try {
			return Protection.unprotect(data);
		} catch (Exception e) {
			throw new Win32Exception(INVALID_DATA);
		}
	}
}
