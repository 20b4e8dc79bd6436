/*
 * Checks that a slot whose tunnel is already closed still unregisters when the slot itself is then
 * closed. The local side is a DummySession bound to a real NioSocketConnector. Its remote address
 * is mapped to service 443 in the tunnel's address map.
 */
package com.e1c.link.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

public class TunnelSlotTest {

	@Test
	public void aSlotClosedWithItsTunnelClosesAgainWhenItsLocalConnectionEnds() throws Exception {
		TunnelSession tunnel = new TunnelSession(new DummySession());
		InetSocketAddress nginx = new InetSocketAddress("127.0.0.1", 8443);
		tunnel.getLocalAddressToServicePortMap().put(nginx, 443);
		// a local connection to the service's socket, as the agent opens it for a slot
		NioSocketConnector connector = new NioSocketConnector();
		try {
			DummySession local = new DummySession();
			local.setService(connector);
			local.setRemoteAddress(nginx);
			TunnelSlot slot = new TunnelSlot(local, tunnel, 1);
			assertTrue(slot.isRegistered());

			// The tunnel goes first, so the slot's close runs with its tunnel already gone; the
			// test expects it to unregister anyway.
			tunnel.close();
			slot.close();
			assertEquals(false, slot.isRegistered());
		} finally {
			// Disposed in finally so the connector's resources are released even when an assertion
			// fails.
			connector.dispose();
		}
	}
}
