/*
 * Reacts to tunnel service events by driving the tunnel's life cycle. A successful authentication
 * starts the tunnel for the reported FQDN, and a new server connection or an idle period sends a
 * ping on the event's network session. A timeout or connection error starts the connection
 * scheduler, and configuration errors are only logged. Both collaborators are injected through
 * setters, and the scheduler must be set before a timeout or error event arrives.
 */
package com.e1c.link.agent.tunnel.impl.network;

import com.e1c.link.agent.api.TunnelAware;
import com.e1c.link.agent.api.TunnelService;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.tunnel.impl.TunnelHelper;
import com.e1c.link.agent.tunnel.impl.scheduling.ConnectionScheduler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to handle connection messages and to start and restart tunnel
 * on-demand
 *
 */
public class LinkManager implements TunnelAware {

	private static final Logger LOG = LoggerFactory
			.getLogger(LinkManager.class);

	/**
	 * Formats the current time as the prefix of connection log lines.
	 */
	private final static DateFormat dateFormat = new SimpleDateFormat(
			"HH:mm:ss dd.MM.yyyy");

	protected TunnelService tunnelService;

	protected ConnectionScheduler connectionScheduler;

	@Override
	public void onTunnelServiceEvent(TunnelServiceEvent evt) {
		TunnelServiceEvent.Type type = evt.getEventType();
		switch (type) {

		case AuthenticationSuccess:
			// Without an FQDN there is nothing to start the tunnel for, so the event only produces
			// a warning.
			if (evt.getFqdn() == null) {
				LOG.warn("FQDN hostname for tunnel is not submitted");
			} else {
				try {
					// Failures are logged and swallowed, so the exception never propagates out of
					// the event handler.
					TunnelHelper.startTunnel(evt.getFqdn(), null, true,
							evt.getNetworkSession());
				} catch (Exception e) {
					LOG.error("Failed to start tunnel", e);
				}
			}
			break;

		case ServerConnected:
			LOG.info("{} - Connected to link-server", dateFormat.format(new Date()));
			// falls through: a ping is sent right after connecting
		case IdleConnection:
			try {
				TunnelHelper.sendPing(evt.getNetworkSession());
			} catch (Exception e) {
				LOG.error("Failed to send ping", e);
			}
			break;

		case ConnectionTimeout:
			LOG.warn("{} - Tunnel connection is lost (timeout), re-establishing (implement!) connection for {}",
					dateFormat.format(new Date()), evt.getFqdn());
			// Timeout and error both hand reconnection to the scheduler; a null scheduler here
			// throws NullPointerException.
			connectionScheduler.start();
			break;

		case ConnectionError:
			LOG.warn("{} - No connection to tunnel server - check your Internet connection. "
					+ "TunnelClient will try to reconnect (implement!). Description: {}",
					dateFormat.format(new Date()), evt.getSettings());

			connectionScheduler.start();
			break;

		case ConnectionConfigError:
			// The settings entry under the message key is expected to be a nested map holding a
			// code and a value; a value of another type fails the cast with ClassCastException.
			Map<?, ?> errorMap = (Map<?, ?>) evt.getSettings().get(
					TunnelServiceEvent.InfoKey.message.toString());
			if (errorMap != null) {
				LOG.warn("Tunnel configuration error: {} [{}]",
						errorMap.get(TunnelServiceEvent.InfoKey.message_code.toString()),
						errorMap.get(TunnelServiceEvent.InfoKey.message_value.toString()));
			} else {
				LOG.warn("Tunnel configuration error");
			}
			break;
		// Any other event type is ignored.
		default:
		}
	}

	public void setTunnelService(TunnelService tunnelService) {
		this.tunnelService = tunnelService;
	}

	public void setConnectionScheduler(
			ConnectionScheduler connectionScheduler) {
		this.connectionScheduler = connectionScheduler;
	}

}
