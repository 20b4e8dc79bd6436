/*
 * Relays data between a local connection and its tunnel slot. Bytes received from the local side
 * are pushed into the slot bound to the session. Closing the local session tells the tunnel side
 * that the slot is gone, then releases the slot and the session's connector. Both are session
 * attributes keyed by their class and must be attached before traffic flows, and an idle local
 * session is closed.
 */
package com.e1c.link.agent.tunnel.impl.network;

import com.e1c.link.common.TunnelProtocol;
import com.e1c.link.common.TunnelSession;
import com.e1c.link.common.TunnelSlot;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handler for local network sessions.
 *
 */
public class LocalNetworkHandler implements IoHandler {

	private static final Logger LOG = LoggerFactory
			.getLogger(LocalNetworkHandler.class);

	@Override
	public void sessionCreated(IoSession session) throws Exception {
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {

		LOG.trace("Closing local session");

		// Removing rather than reading the attribute means a slot is announced and closed at most
		// once per session.
		TunnelSlot slot = (TunnelSlot) session
				.removeAttribute(TunnelSlot.class);
		if (slot != null) {

			if (slot.isRegistered()) {
				TunnelProtocol.HeaderType type = TunnelProtocol.HeaderType.SLOT_CLOSE;
				// The info part carries only the slot id: putLong writes eight bytes, and flip
				// resets the position to zero so the header reads them from the start.
				IoBuffer infoBuff = IoBuffer.allocate(type.getInfoSize());
				infoBuff.putLong(slot.getId());
				infoBuff.flip();

				TunnelProtocol.Header header = new TunnelProtocol.Header(type, infoBuff);
				TunnelProtocol.Message msg = new TunnelProtocol.Message(header, null);
				((TunnelSession) slot.getTunnelSession()).getIoTunnelSession().write(msg);
			}
			slot.close();
		}

		IoConnector localConnector = (IoConnector) session
				.removeAttribute(IoConnector.class);
		// A connector attached to this session is disposed here so it does not outlive the
		// session.
		if (localConnector != null) {
			LOG.trace("Disposing local connector");
			localConnector.dispose();
			LOG.trace("...disposed");
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		LOG.trace("Local session is idle");
		// close it, not used for some time
		session.close(true);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.error("Exception in connection to local resources", cause);
		}
		// I/O exceptions leave the session open here; any other cause closes it immediately.
		if (!(cause instanceof IOException)) {
			session.close(true);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// get tunnel attribute, push from tunnel session
		// and push received bytes to slot
		TunnelSlot tunnelSlot = (TunnelSlot) session
				.getAttribute(TunnelSlot.class);
		if (tunnelSlot == null) {
			throw new IllegalStateException(
					"Handler doesn't know where to relay server response. Tunnel attribute is NULL");
		} else {
			// The cast relies on the local chain delivering raw IoBuffer messages.
			tunnelSlot.multiplexToChannel((IoBuffer) message);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

}
