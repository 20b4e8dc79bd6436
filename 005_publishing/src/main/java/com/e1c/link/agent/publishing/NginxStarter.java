/*
 * Runs an nginx command on a worker thread and reports the outcome to another thread through this
 * object's monitor. run starts the process, waits for it to exit and records either success or the
 * error text. getNginxProcess blocks until that record arrives or a timeout passes. The process is
 * returned only when no error was recorded.
 */
package com.e1c.link.agent.publishing;

import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Стартуем веб-сервер
 *
 */
public class NginxStarter implements Runnable {

	
	private static Logger LOG = LoggerFactory.getLogger(NginxStarter.class);
	private String errorString = null;
	private boolean hasErrorsChecked = false;
	private ProcessBuilder pb;
	private volatile Process nginxProcess;

	NginxStarter(ProcessBuilder pb) {
		this.pb = pb;
	}
	
	/**
	 * Если в ошибочный поток приехали данные это значит что nginx не запустился
	 */
	@Override
	public void run() {
		LOG.debug("NGINX command: {}", StringUtils.join(pb.command(), " "));
		LOG.debug("waiting for nginx.exe error output...");
		try {
			StringWriter output = new StringWriter();
			nginxProcess = pb.start();

            // Blocks until nginx exits. Exit value 0 records success with a null error; any other
            // value reads stderr as the error text.
            int exitVal = nginxProcess.waitFor();
            LOG.debug("Nginx exit value: {}", exitVal);
            
            if (exitVal == 0) {

            	sendError(null);
            	
            } else {
            
	        	IOUtils.copy(nginxProcess.getErrorStream(), output, Charset.defaultCharset());
				String errorOutput = output.toString();
				// A non-zero exit with blank stderr is reported by its exit value.
				if (StringUtils.isBlank(errorOutput)) {
					errorOutput = "NGINX exit value: " + exitVal;
				}
				LOG.error("NGINX error: {}", errorOutput);
				sendError(errorOutput);
         
            }

		} catch (InterruptedException e) {
			// No outcome is recorded here, so a waiting caller ends by timeout.
			LOG.info("NGINX is interrupted gracefully");
		}
		catch (Exception e) {
			LOG.error("Failed to read error stream from NGINX", e);
			sendError(e.getMessage());
		}
		
	}
	
	private synchronized void sendError(String errorString) {
		hasErrorsChecked = true;
		this.errorString = errorString;
		this.notifyAll();
	}
	
	/**
	 * Waits in 4000 ms slices, but the loop marks the check done after the first wake, so it waits
	 * about four seconds at most. After a timeout errorString is still null, and the process,
	 * which may be null, is returned.
	 */
	public synchronized Process getNginxProcess() {
		LOG.debug("waiting for error string....");
		while (!hasErrorsChecked) {
			try {
				wait(4000);
			} catch (InterruptedException e) {
				this.errorString = "Waiting for NGINX is interrupted";
				Thread.currentThread().interrupt();
			}
			this.hasErrorsChecked = true;
		}
		
		if (errorString == null) {
			if (nginxProcess == null) {
				LOG.error("Nginx process is NULL!");
			}
			return nginxProcess;
		}
			
		else 
			return null;
	}

	public String getErrorString() {
		return errorString;
	}
	
	

	
}
