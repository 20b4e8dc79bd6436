package com.e1c.link.agent.tunnel.impl;

import static org.junit.Assert.assertEquals;

import com.e1c.link.agent.api.tunnel.NetworkEvent;
import com.e1c.link.agent.api.tunnel.TunnelServiceEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.DummySession;
import org.junit.Test;

public class TunnelClientTest {

	@Test
	public void anEventOfTheNetworkKeepsTheTextAndTheCodeOfItsMessage() throws Exception {
		TunnelClient client = new TunnelClient();
		List<TunnelServiceEvent> events = new ArrayList<TunnelServiceEvent>();
		client.bindTunnelAware(events::add, Collections.singletonMap("type", "test"));
		NetworkEvent evt = new NetworkEvent(new DummySession());
		evt.setType(TunnelServiceEvent.Type.ConnectionError);
		evt.setMessage("Connection reset by peer");
		evt.setMessageCode("tunnel.error");
		client.onNetworkEvent(evt);

		Map<?, ?> message = (Map<?, ?>) events.get(0).getSettings().get("message");
		assertEquals("Connection reset by peer", message.get("message_value"));
		assertEquals("tunnel.error", message.get("message_code"));
	}
}
