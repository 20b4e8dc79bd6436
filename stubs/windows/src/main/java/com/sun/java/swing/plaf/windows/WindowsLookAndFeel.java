/*
 * Stand-in for Windows: the Windows look and feel that the tray sets, drawn with Metal.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * This is supported on any OS, unlike the real one.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Windows";
	}

	@Override
	public String getID() {
		return "Windows";
	}

	@Override
	public String getDescription() {
		return "Windows look and feel, drawn with Metal";
	}
}
