/*
 * Connects a TunnelService on a separate thread named "connector", using tunnel settings kept in a
 * "tunnel" node of the current user's OSGi preferences. setTunnelConfig writes settings into that
 * node. The thread started by start waits on evtLock until bindPreferencesService supplies a
 * PreferencesService, reads the node back into a map and passes it to connect. evtLock and
 * isRunning are shared by the worker thread, the bind callbacks and stop, so stop can wake a
 * waiting thread and then join it. A TunnelService must be bound before start does anything.
 */
package com.e1c.link.agent.starter;

import com.e1c.link.agent.api.TunnelAware;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.common.WindowsUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConnector implements Runnable, TunnelAware, ConnectorService {

    private static Logger LOG = LoggerFactory.getLogger(AgentConnector.class);
    /**
     * Holds the last event passed to onTunnelServiceEvent; volatile so a read on another thread
     * sees the latest assignment.
     */
    protected volatile TunnelServiceEvent evt;
    /**
     * Monitor for waiting on the preferences service; connect also runs under it, so a notify from
     * bind or stop waits until connect returns.
     */
    protected Object evtLock = new Object();
    protected TunnelService tunnelService;
    /**
     * Set true at the top of run and false by stop or by a preferences read failure; the wait loop
     * in run checks it.
     */
    private boolean isRunning = false;
    private Thread eventThread;
    private PreferencesService preferencesService;
    /**
     * Kept only in this field; run builds its connect map from the stored preferences, not from
     * this map.
     */
    private Map<String, String> myTunnelConfig;

    @Override
    public void setTunnelConfig(Map<String, String> tunnelConfig) {
        this.myTunnelConfig = tunnelConfig;
        // Without a bound PreferencesService the map is only kept in the field and nothing is
        // persisted.
        if (this.myTunnelConfig != null && preferencesService != null) {
            Preferences tunpref = getUserPreferences().node("tunnel");
            for (Iterator<Map.Entry<String, String>> iter = tunnelConfig.entrySet()
                    .iterator(); iter.hasNext();) {
                Map.Entry<String, String> entry = iter.next();
                // Entries with a null key or value are skipped, because OSGi Preferences.put
                // rejects nulls.
                if (entry.getKey() != null && entry.getValue() != null) {
                    tunpref.put(entry.getKey(), entry.getValue());
                }
            }
            try {
                // A flush failure is only logged, so the entries may never reach the backing
                // store.
                tunpref.flush();
            } catch (BackingStoreException e) {
                LOG.error("Failed to save preferences", e);
            }
            LOG.debug("Tunnel configuration is set!");
        }
    }

    @Override
    public void setTunnelService(TunnelService service) {
        this.tunnelService = service;
    }

    public TunnelService getTunnelService() {
        return tunnelService;
    }

    public void bindTunnelService(TunnelService service, Map<String,String> props) {
        setTunnelService(service);
        LOG.debug("TunnelService is bounded!");
    }
    /**
     * Clears the field whatever service is passed in.
     */
    public void unbindTunnelService(TunnelService service, Map<String,String> props) {
        this.tunnelService = null;
        LOG.debug("TunnelService is unbounded!");
    }

    @Override
    public Preferences getUserPreferences() {
        // setTunnelConfig checks for the service before calling this, and run waits for it.
        if (this.preferencesService == null) {
            throw new IllegalStateException("PreferencesService in not yet binded to ConnectorService");
        }
        // The user node is chosen by the name WindowsUtils reports for the current user.
        String username = WindowsUtils.getCurrentWindowsUsername();
        return this.preferencesService.getUserPreferences(username);
    }

    @Override
    public Preferences getSystemPreferences() {
        if (this.preferencesService == null) {
            throw new IllegalStateException("PreferencesService in not yet binded to ConnectorService");
        }
        return this.preferencesService.getSystemPreferences();
    }

    @Override
    public void start() {
        if (tunnelService == null) {
            LOG.error("tunnelService is null");
            return;
        }
        // Calling start again first stops and joins the previous thread, so this instance runs one
        // connector thread at a time.
        if (eventThread != null) {
            stop();
        }
        this.eventThread = new Thread(this);
        this.eventThread.setName("connector");
        this.eventThread.start();
    }

    @Override
    public void stop() {
        if (eventThread != null) {
            LOG.debug("Stopping event thread");
            // Disconnects before waking the thread, then joins it.
            if (tunnelService != null) {
                tunnelService.disconnect();
            }
            // Notifying under the lock wakes a run thread that is waiting for preferences; it then
            // sees isRunning false and returns.
            synchronized (evtLock) {
                isRunning = false;
                evtLock.notify();
            }
            LOG.debug("Join the thread.");
            try {
                // If the join is interrupted, the thread reference is still cleared below.
                eventThread.join();
            } catch (InterruptedException e) {
                LOG.debug("Thread join failed: ", e);
            }
            eventThread = null;
            LOG.debug("The thread is stopped!");
        }
    }

    @Override
    public void run() {
        LOG.debug("Connecting to tunnel-server...");
        isRunning = true;
        synchronized(evtLock) {
            // The loop re-checks after every wake-up, and an interrupt is swallowed so waiting
            // simply resumes.
            while(this.preferencesService == null && isRunning) {
                try {
                    evtLock.wait();
                } catch (InterruptedException e) {}
            }
        }
        // stop() ends the wait without a preferences service
        if (!isRunning) {
            return;
        }
        // The stored tunnel keys are handed to connect. On a read failure the thread ends without
        // connecting.
        Preferences prefs = getUserPreferences().node("tunnel");
        // Every key of the node is copied; for example, stored host=a and port=1 become the map
        // {host=a, port=1}.
        Map<String, String> myConfig = new HashMap<String, String>();
        try {
            for (String key : prefs.keys()) {
                myConfig.put(key, prefs.get(key, null));
            }
        } catch (BackingStoreException e) {
            LOG.error("Failed to read keys from Preferences", e);
            isRunning = false;
            return;
        }
        synchronized (evtLock) {
            try {
                try {
                    tunnelService.connect(myConfig);
                    LOG.info("Connected to tunnel-server");
                } catch (Exception e) {
                    String message = "Failed to connect to tunnel-server";
                    // The stack trace is logged only when debug logging is on.
                    if (LOG.isDebugEnabled()) {
                        LOG.error(message, e);
                    } else {
                        LOG.error(message);
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Only stores the event and logs its type.
     */
    public void onTunnelServiceEvent(TunnelServiceEvent evt) {
        this.evt = evt;
        lookOnEvent(this.evt);
    }

    private void lookOnEvent(TunnelServiceEvent evt) {
        LOG.debug("Event: {} ", evt.getEventType());
    }

    public void bindPreferencesService(PreferencesService preferencesService, Map<String, String> props) {
        synchronized (evtLock) {
            this.preferencesService = preferencesService;
            LOG.debug("PreferencesService is linked to AgentConnector");
            // Wakes a run thread that is blocked waiting for this service.
            evtLock.notify();
        }
    }

    public void unbindPreferencesService(PreferencesService preferencesService, Map<String, String> props) {
        // Cleared without taking the lock; later getUserPreferences calls throw
        // IllegalStateException.
        this.preferencesService = null;
        LOG.debug("PreferencesService is unlinked from AgentStarter");
    }

    public PreferencesService getPreferencesService() {
        return preferencesService;
    }
}
