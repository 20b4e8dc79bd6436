package com.e1c.link.agent.common.systeminfo.hardware;

import oshi.hardware.GlobalMemory;

/**
 * Physical memory, in bytes.
 */
public class Memory {

	private final GlobalMemory memory;

	public Memory(GlobalMemory memory) {
		this.memory = memory;
	}

	public long getTotal() {
		return memory.getTotal();
	}

	public long getAvailable() {
		return memory.getAvailable();
	}
}
