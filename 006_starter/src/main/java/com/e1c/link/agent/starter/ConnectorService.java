/*
 * Contract for storing tunnel settings, binding or unbinding a TunnelService, reaching user and
 * system preferences, and starting or stopping the connection thread.
 */
package com.e1c.link.agent.starter;

import com.e1c.link.agent.api.TunnelService;

import java.util.Map;

import org.osgi.service.prefs.Preferences;

public interface ConnectorService {

    void setTunnelConfig(Map<String, String> tunnelConfig);
    TunnelService getTunnelService();
    void setTunnelService(TunnelService service);
    void bindTunnelService(TunnelService service, Map<String, String> props);
    void unbindTunnelService(TunnelService service, Map<String, String> props);
    Preferences getUserPreferences();
    Preferences getSystemPreferences();
    void start();
    void stop();
}
