/*
 * Stand-in for Windows: the members of jna-platform's class of this name that the agent calls, with
 * the same names and signatures, done with Linux means (see the standin.windows package).
 */
package com.sun.jna.platform.win32;

public class Win32Exception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public Win32Exception(int code) {
		// The message is not Windows's text for the code.
		super("Windows error " + code);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
