/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

import standin.windows.WindowsHome;

public abstract class Kernel32Util {

	public static String getComputerName() {
		return WindowsHome.computerName();
	}
}
