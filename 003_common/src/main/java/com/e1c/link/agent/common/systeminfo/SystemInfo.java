package com.e1c.link.agent.common.systeminfo;

import com.e1c.link.agent.common.systeminfo.hardware.HardwareAbstractionLayer;

/**
 * The operating system and hardware the agent runs on, read through OSHI.
 */
public class SystemInfo {

	private final oshi.SystemInfo systemInfo = new oshi.SystemInfo();

	public Object getOperatingSystem() {
		return systemInfo.getOperatingSystem();
	}

	public HardwareAbstractionLayer getHardware() {
		return new HardwareAbstractionLayer(systemInfo.getHardware());
	}
}
