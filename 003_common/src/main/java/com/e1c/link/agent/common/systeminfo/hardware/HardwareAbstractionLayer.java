package com.e1c.link.agent.common.systeminfo.hardware;

/**
 * Processors and memory of the machine.
 */
public class HardwareAbstractionLayer {

	private final oshi.hardware.HardwareAbstractionLayer hardware;

	public HardwareAbstractionLayer(oshi.hardware.HardwareAbstractionLayer hardware) {
		this.hardware = hardware;
	}

	/**
	 * One entry per logical processor.
	 */
	public Processor[] getProcessors() {
		oshi.hardware.CentralProcessor cpu = hardware.getProcessor();
		Processor[] processors = new Processor[cpu.getLogicalProcessorCount()];
		for (int i = 0; i < processors.length; i++) {
			processors[i] = new Processor(cpu.getName());
		}
		return processors;
	}

	public Memory getMemory() {
		return new Memory(hardware.getMemory());
	}
}
