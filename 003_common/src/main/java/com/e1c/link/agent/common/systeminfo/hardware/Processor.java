package com.e1c.link.agent.common.systeminfo.hardware;

/**
 * A logical processor.
 */
public class Processor {

	private final String name;

	public Processor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
