/*
 * Logs the current value of the org.osgi.service.http.port system property when init is called.
 */
package com.e1c.link.agent.starter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentStarter {

    private static Logger LOG = LoggerFactory.getLogger(AgentStarter.class);
    private volatile boolean httpUpdated = false;

    public void init() {
        LOG.debug("Current org.osgi.service.http.port = {}", System.getProperty("org.osgi.service.http.port"));
    }
}
