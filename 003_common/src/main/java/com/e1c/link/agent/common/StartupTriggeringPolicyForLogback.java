package com.e1c.link.agent.common;

import ch.qos.logback.core.rolling.TriggeringPolicyBase;

import java.io.File;

/**
 * Rolls the log file over once, at the first event after start-up, so each start of the agent
 * begins a new file.
 */
public final class StartupTriggeringPolicyForLogback<E> extends TriggeringPolicyBase<E> {

	private boolean started = false;

	@Override
	public boolean isTriggeringEvent(File activeFile, E event) {
		if (started) {
			return false;
		}
		// Only the first event after start can roll; an empty active file is kept, so no empty
		// archive is made.
		started = true;
		return activeFile.length() > 0;
	}
}
