/*
 * Drains a started process's standard error on a separate thread and raises a flag when non-blank
 * text arrives or the read fails; the code that launched the process checks the flag after its
 * fixed wait.
 */
package com.e1c.link.agent.publishing;

import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheStartThread implements Runnable {

	private static Logger LOG = LoggerFactory.getLogger(ApacheStartThread.class);
	
	/**
	 * Set by the reader thread and read by the launching thread, hence volatile; it only ever
	 * changes from false to true.
	 */
	volatile boolean apacheStartFailed = false;
	private Process process;

	ApacheStartThread(Process process) {
		this.process = process;
	}
	
	/**
	 * Если в ошибочный поток приехали данные это значит что апач не запустился
	 */
	@Override
	public void run() {
		try {
			StringWriter output = new StringWriter();
			IOUtils.copy(process.getErrorStream(), output, Charset.defaultCharset());
			String errorOutput = output.toString();
			if (StringUtils.isNotBlank(errorOutput)) {
				LOG.error("Apache HTTPD error: {}", errorOutput);
				apacheStartFailed = true;
			}
			
		} catch (Exception e) {
			LOG.error("Failed to read error stream from Apache HTTPD", e);
			apacheStartFailed = true;
		}
		
		
	}

	
}
