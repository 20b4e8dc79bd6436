/*
 * Static helpers for the agent's desktop side: one opens a URI in the system browser, and the
 * other logs a tunnel service event with its message code and picks a URI to show for it.
 */
package com.e1c.link.agent.starter.utils;

import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsHelper.class);

    /**
     * Logged as the reason when the event has no message map or the map has no code.
     */
    protected static String NO_REASON = "N/A";
    
    public static void desktopBrowser(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("url is null");
        }
        // On platforms without Desktop support the call quietly does nothing, not even a log line.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                LOG.warn("Failed to open {} in default browser - feature is not supported by OS", uri);
            } else {
                try {
                    desktop.browse(uri);
                } catch (IOException e) {
                    // Browser failures are logged and not rethrown, so callers never see them.
                    LOG.error("Failed to open default browser for viewing {}", uri);
                }
            }
        }
    }
    
    public static URI getEventURI(TunnelServiceEvent evt) {
        String reason = NO_REASON;
        // The message entry is expected to be a map; its "message_code" value is cast to String,
        // so a value of another type throws ClassCastException.
        if (evt.getSettings().containsKey(TunnelServiceEvent.InfoKey.message.toString())) {
            @SuppressWarnings("unchecked")
            Map<? extends Object, ? extends Object> m = (Map<Object, Object>) evt.getSettings().get(TunnelServiceEvent.InfoKey.message.toString());
            reason = (String) m.get(TunnelServiceEvent.InfoKey.message_code.toString());
            if (reason == null) {
                reason = NO_REASON;
            }
        }
        LOG.info("Event {}: {}", evt.getEventType(), reason);
        URI uri = null;
        // Only AuthenticationDemand yields a URI, the local auth page; every other event type
        // returns null.
        switch (evt.getEventType()) {
        case AuthenticationDemand:
            try {
                uri = new URI("http://localhost/auth/");
            } catch (URISyntaxException e) {
                // constant URI, cannot be malformed
            }
            break;
        default:
            break;
        }
        return uri;
    }
}
