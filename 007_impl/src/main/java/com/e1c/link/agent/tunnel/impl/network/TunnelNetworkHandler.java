/*
 * Handles the MINA session that carries the tunnel and also holds its network settings: port and
 * socket mappings, the idle timeout and a default forwarded service. Creating a session attaches a
 * TunnelSession and the writer-idle time. Opening it attaches a JAXB marshaller and unmarshaller,
 * then sends either a TEST message or a bulk forwarding request for every mapped service. Idle
 * periods use a waitForPong attribute as a heartbeat, with a second unanswered idle closing the
 * session. Closes and exceptions become NetworkEvents for the listener, and incoming messages go
 * to TunnelHelper.
 */
package com.e1c.link.agent.tunnel.impl.network;

import com.e1c.link.agent.api.tunnel.NetworkEvent;
import com.e1c.link.agent.api.tunnel.NetworkListener;
import com.e1c.link.agent.api.tunnel.NetworkSettings;
import com.e1c.link.agent.api.tunnel.TunnelParams;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;
import com.e1c.link.agent.model.ForwardedService;
import com.e1c.link.agent.tunnel.impl.TunnelHelper;
import com.e1c.link.common.TunnelProtocol;
import com.e1c.link.common.TunnelSession;
import com.e1c.link.messages.xml.PortForwardingRequest;
import com.e1c.link.messages.xml.PortForwardingResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handler for tunnel connection: handle errors, idle, open and close events.
 * 
 *
 */
public class TunnelNetworkHandler implements IoHandler, NetworkSettings {

	private static final Logger LOG = LoggerFactory
			.getLogger(TunnelNetworkHandler.class);

	/**
	 * Lazily replaced by a no-op listener in getNetworkListener, so event dispatch never sees
	 * null.
	 */
	protected NetworkListener networkListener;

	/**
	 * Created empty on first access through getPortMapping when never set.
	 */
	protected Map<Integer, Set<Integer>> portMapping;

	/**
	 * Maps each local socket to the services forwarded to it; sessionOpened reads it to build the
	 * initial request and adds the default service to it.
	 */
	protected Map<InetSocketAddress, Set<ForwardedService>> socketMapping = new HashMap<InetSocketAddress, Set<ForwardedService>>();

	/**
	 * Kept between TunnelParams SHORT and LONG by setIdleTimeout; sessionCreated reads it, so a
	 * change applies only to sessions created afterwards.
	 */
	protected int idleTimeout = TunnelParams.IdleTimeout.SHORT.getValue();

	/**
	 * The default service is used only when this is positive and defaultSocket is non-null.
	 */
	protected int defaultServiceID;

	protected InetSocketAddress defaultSocket;

	@Override
	public void setNetworkListener(NetworkListener listener) {
		this.networkListener = listener;
	}

	@Override
	public NetworkListener getNetworkListener() {
		if (networkListener == null) {
			LOG.warn("Bogus network listener - network events will be ignored (by GUI and Logger)");
			networkListener = new NetworkListener() {
				@Override
				public void onNetworkEvent(NetworkEvent evt) {
				}
			};
		}
		return networkListener;
	}

	public void setPortMapping(Map<Integer, Set<Integer>> portMapping) {
		this.portMapping = portMapping;
	}

	public Map<Integer, Set<Integer>> getPortMapping() {
		if (portMapping == null) {
			portMapping = new HashMap<Integer, Set<Integer>>();
		}
		return portMapping;
	}

	public void setSocketMapping(
			Map<InetSocketAddress, Set<ForwardedService>> socketMapping) {
		this.socketMapping = socketMapping;
	}

	@Override
	public Map<InetSocketAddress, Set<ForwardedService>> getSocketMapping() {
		return this.socketMapping;
	}

	@Override
	public void setIdleTimeout(int timeout) {
		// Clamps the requested value: above LONG it becomes LONG, below SHORT it becomes SHORT,
		// and anything in between is kept, each correction with a warning.
		if (timeout > TunnelParams.IdleTimeout.LONG.getValue()) {
			LOG.warn(
					"IdleTimeout ({}) is greater than maximum value ({}). IdleTimeout is set to maximum allowed value",
					timeout, TunnelParams.IdleTimeout.LONG.getValue());
			idleTimeout = TunnelParams.IdleTimeout.LONG.getValue();
		} else if (timeout < TunnelParams.IdleTimeout.SHORT.getValue()) {
			LOG.warn(
					"IdleTimeout ({}) is less than minimum value ({}). IdleTimeout is set to minimal allowed value",
					timeout, TunnelParams.IdleTimeout.SHORT.getValue());
			idleTimeout = TunnelParams.IdleTimeout.SHORT.getValue();
		} else {
			idleTimeout = timeout;
		}
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	@Override
	public void setDefaultService(InetSocketAddress socket, int serviceID) {
		this.defaultSocket = socket;
		this.defaultServiceID = serviceID;
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {

		// by default one exclusive JAXBContext per tunnel session

		JAXBContext jaxbContext = JAXBContext.newInstance(
				PortForwardingResponse.class, PortForwardingRequest.class);
		// The XML is written without indentation and declares the same charset as
		// TunnelProtocol.TEXT_ENCODER.
		Marshaller marshaller = jaxbContext.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, TunnelProtocol.TEXT_ENCODER.charset().toString());
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		// Attached per session and keyed by class, so each tunnel session has its own marshaller
		// and unmarshaller.
		session.setAttribute(Marshaller.class, marshaller);
		session.setAttribute(Unmarshaller.class, unmarshaller);

		Map<InetSocketAddress, Set<ForwardedService>> socketMap = this
				.getSocketMapping();
		// With no mapped sockets there is nothing to forward, so only a TEST message is sent; the
		// default service, if configured, is still recorded in the mapping.
		if (socketMap.isEmpty()) {
			TunnelProtocol.HeaderType type = TunnelProtocol.HeaderType.TEST;
			final IoBuffer infoBuf = IoBuffer.allocate(type.getInfoSize());
			// clear sets position zero and limit to capacity, so the info part goes out as
			// allocated with nothing written.
			infoBuf.clear();
			final TunnelProtocol.Header header = new TunnelProtocol.Header(type, infoBuf);
			final TunnelProtocol.Message msg = new TunnelProtocol.Message(header, null);

			if (defaultServiceID > 0 && defaultSocket != null) {

				Set<ForwardedService> linkServices = new HashSet<ForwardedService>();
				ForwardedService fs = new ForwardedService(defaultServiceID,
						defaultSocket.getHostString(), defaultSocket.getPort(),
						-1, null, true);
				linkServices.add(fs);
				this.getSocketMapping().put(defaultSocket, linkServices);
			} else {
				LOG.warn("Default socket and service is not defined - link-tunnel will not be opened!");
			}

			session.write(msg);
		} else {
			LOG.trace("Sending FORWARD_TCP_REQUEST as initial message");

			ArrayList<ForwardedService> fsList = new ArrayList<ForwardedService>();
			// Services from every socket's set are flattened into one list for a single bulk
			// request.
			for (Set<ForwardedService> fsSet : socketMap.values()) {
				fsList.addAll(fsSet);
			}

			// The default entry is added after the list was built, so it is appended explicitly.
			// If its socket was already mapped, put replaces that socket's set with the default
			// service alone, although the earlier services stay in the list.
			if (defaultServiceID > 0 && defaultSocket != null) {
				Set<ForwardedService> linkServices = new HashSet<ForwardedService>();
				ForwardedService fs = new ForwardedService(defaultServiceID,
						defaultSocket.getHostString(), defaultSocket.getPort(),
						-1, null, true);
				linkServices.add(fs);
				this.getSocketMapping().put(defaultSocket, linkServices);
				fsList.add(fs);
			} else {
				LOG.warn(
						"Default socket and service is not defined - control panel is not accessible over Internet!");
			}
			
		
			TunnelHelper.sendInBulkForwardingRequest(session, fsList);
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		// create tunnel session
		TunnelSession theTunnelSession = new TunnelSession(session);
		session.setAttribute(TunnelSession.class, theTunnelSession);
		// Only writer idleness is watched, so the timeout counts time without outgoing writes.
		session.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, idleTimeout);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// The close reason is decided first: a pending waitForPong flag means the heartbeat went
		// unanswered, and a userDisconnected attribute means a requested disconnect. Anything else
		// is reported as a connection error.
		boolean isTimeout = session.getAttribute("waitForPong") != null;

		NetworkEvent evt = new NetworkEvent(session);
		if (isTimeout) {
			evt.setType(TunnelServiceEvent.Type.ConnectionTimeout);
		} else if (session.getAttribute("userDisconnected") != null) {
			evt.setType(TunnelServiceEvent.Type.ServerDisconnected);
		} else {
			evt.setType(TunnelServiceEvent.Type.ConnectionError);
			evt.setMessage("Server closed connection or connectivity is lost");
		}

		TunnelSession theTunnelSession = (TunnelSession) session
				.removeAttribute(TunnelSession.class);
		// Tunnel session and connector are released before the listener is told, so the event
		// describes a session already cleaned up.
		if (theTunnelSession != null) {
			theTunnelSession.close();
		}

		IoConnector connector = (IoConnector) session
				.removeAttribute(IoConnector.class);
		if (connector != null) {
			connector.dispose();
		} else {
			LOG.warn("Failed to dispose connector for tunnel session - is null");
		}

		getNetworkListener().onNetworkEvent(evt);

	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		NetworkEvent evt = new NetworkEvent(session);

		// setAttribute with only a key stores Boolean.TRUE and returns the previous value. Null
		// means no ping is outstanding, so the flag is set and IdleConnection is raised. A
		// non-null value means the previous idle period got no answer, so the session closes.
		if (session.setAttribute("waitForPong") == null) {
			evt.setType(TunnelServiceEvent.Type.IdleConnection);
			getNetworkListener().onNetworkEvent(evt);
		} else {
			// still waiting for a pong since the previous idle period
			session.close(true);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Tunnel exception: {}", cause);
			LOG.error("stack trace", cause);
		}
		if (cause instanceof IOException) {
			// SSL exceptions are tested inside the IOException branch because they are
			// IOExceptions too. Only a handshake failure produces an event, and other SSL failures
			// close without notification.
			if (cause instanceof SSLException) {
				NetworkEvent evt = new NetworkEvent(session);
				if (cause instanceof SSLHandshakeException) {
					evt.setType(TunnelServiceEvent.Type.AuthenticationFailed);
					evt.setMessageCode(
							"tunnel.error.authentication.ssl.clientCertificate.isNull");
					getNetworkListener().onNetworkEvent(evt);
				} else if (cause instanceof SSLKeyException
						|| cause instanceof SSLPeerUnverifiedException) {
					// no notification for key or peer verification failures
				}

			} else {
				// other IO exceptions
				NetworkEvent evt = new NetworkEvent(session);
				evt.setType(TunnelServiceEvent.Type.ConnectionError);
				evt.setMessage(cause.getMessage());
				evt.setMessageCode("tunnel.error.connection.failed");
				getNetworkListener().onNetworkEvent(evt);
			}
			session.close(true);
		} else {
			// non-IO exceptions
			NetworkEvent evt = new NetworkEvent(session);
			// Any non-I/O cause is reported with the generic tunnel.error code and also closes the
			// session.
			evt.setType(TunnelServiceEvent.Type.ConnectionError);
			evt.setMessage(cause.getMessage());
			evt.setMessageCode("tunnel.error");
			getNetworkListener().onNetworkEvent(evt);
			session.close(true);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// Each incoming message is handed to TunnelHelper with its session, whose attributes carry
		// the TunnelSession and the JAXB objects set on create and open.
		TunnelHelper.processMessage(session, message);

	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

}
