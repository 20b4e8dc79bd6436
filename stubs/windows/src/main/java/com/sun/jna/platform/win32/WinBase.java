/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

public interface WinBase {

	int LOGON32_LOGON_NETWORK = 3;

	int LOGON32_PROVIDER_DEFAULT = 0;
}
