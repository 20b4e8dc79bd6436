/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

public interface WinReg {

	/** A root key */
	class HKEY {
		private final String name;

		public HKEY(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * HKEY_LOCAL_MACHINE is the only root here.
	 */
	HKEY HKEY_LOCAL_MACHINE = new HKEY("HKEY_LOCAL_MACHINE");
}
